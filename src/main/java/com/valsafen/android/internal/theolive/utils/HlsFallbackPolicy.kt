/*
 * Decides whether playback should fall back to HLS: true only when the default non-secure,
 * non-tunneling H.264 decoder is listed in blackListedDecoders and the device reports the system
 * feature checked in isFireTvDevice.
 */
package com.valsafen.android.internal.theolive.utils

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

class HlsFallbackPolicy(context: Context) {
    // Name of the default AVC decoder, or null if it cannot be queried
    private val currentDecoder by lazy {
        try {
            MediaCodecUtil.getDecoderInfo(
                MimeTypes.VIDEO_H264,
                /* secure= */ false,
                /* tunneling= */ false
            )?.name
        } catch (e: MediaCodecUtil.DecoderQueryException) { null }
    }
    private val blackListedDecoders = listOf("OMX.MTK.VIDEO.DECODER.AVC")
    private val isFireTvDevice = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    fun shouldFallBackToHls() = currentDecoder?.takeIf {
        it.isNotEmpty() && blackListedDecoders.contains(it) && isFireTvDevice
    } != null
}
