/*
 * Declares a file-private download stop reason constant for the paused state.
 */
package com.valsafen.android.internal.cache.media3

private const val STOP_REASON_PAUSED = 1000
