/*
 * Holds a renderer helper for reporting DRM-unsupported formats and the stall duration used by
 * DrmStallTracker.
 */
package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.exoplayer.RendererCapabilities
import kotlin.time.Duration.Companion.seconds

object RendererDrmUtils {
    /**
     * Rebuilds the capability flags with format support forced to FORMAT_UNSUPPORTED_DRM, while
     * keeping the adaptive, tunneling, hardware acceleration, decoder and offload support from the
     * input.
     */
    fun copyCapabilitiesWithUnsupportedDrm(supportFlags: Int): Int {
        return RendererCapabilities.create(
            C.FORMAT_UNSUPPORTED_DRM,
            RendererCapabilities.getAdaptiveSupport(supportFlags),
            RendererCapabilities.getTunnelingSupport(supportFlags),
            RendererCapabilities.getHardwareAccelerationSupport(supportFlags),
            RendererCapabilities.getDecoderSupport(supportFlags),
            RendererCapabilities.getAudioOffloadSupport(supportFlags),
        )
    }
}

/**
 * How long playback should stall when switching to a different quality lacking keys.
 */
internal val stallDurationUs: Long = 10.seconds.inWholeMicroseconds
