/*
 * Treats a format as video when its sample MIME type contains the text video.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.Format

/**
 * A null sample MIME type counts as not video.
 */
fun Format.isVideo(): Boolean = sampleMimeType?.contains("video") == true

private const val MAX_RETRIES = 6
