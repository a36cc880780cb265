package com.valsafen.android.internal.trackselection

/**
 * The ratio between the predicted bandwidth and the bitrate of the loading chunk,
 * below which an ongoing download may be canceled.
 */
private const val EARLY_SWITCH_BITRATE_RATIO = 0.4
