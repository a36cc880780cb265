/*
 * Wraps the platform video renderer so that a decoder error caused by a missing DRM key holds the
 * renderer back instead of failing playback. A DrmStallTracker, built with the key status tracker
 * passed in, is fed format changes, resets and stream changes, and decides when rendering is held
 * back. While it reports a stall, render does nothing and isReady reports false. supportsFormat
 * reports formats the tracker marks as missing a key as having unsupported DRM. Instances are made
 * only through the nested Builder, whose build may be called once.
 */
package com.valsafen.android.internal.render

import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.exoplayer.video.VideoSink
import com.valsafen.android.internal.drm.DrmStallTracker
import com.valsafen.android.internal.drm.KeyStatusTracker
import com.valsafen.android.internal.drm.RendererDrmUtils

@UnstableApi
internal class MissingKeyVideoRenderer private constructor(
    builder: MediaCodecVideoRenderer.Builder,
    keyStatusManager: KeyStatusTracker
) : MediaCodecVideoRenderer(builder) {

    /**
     * Holds the stall state for this renderer's track type, and each lifecycle override below
     * forwards to it.
     */
    private val missingKeyHandler = DrmStallTracker(trackType, keyStatusManager)

    override fun isReady(): Boolean {
        return super.isReady() && !missingKeyHandler.isStalling(clock)
    }

    override fun onInputFormatChanged(formatHolder: FormatHolder): DecoderReuseEvaluation? {
        // The base evaluation is returned unchanged, and the tracker gets the new format's DRM
        // session only after the base class has taken the format.
        return super.onInputFormatChanged(formatHolder).also {
            missingKeyHandler.onInputFormatChanged(formatHolder.drmSession)
        }
    }

    override fun onReset() {
        missingKeyHandler.onReset()

        super.onReset()
    }

    override fun onStreamChanged(formats: Array<out Format>, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
        // As in onReset, the tracker is notified before the base class handles the event.
        missingKeyHandler.onStreamChanged()

        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // While stalled, the base render loop is skipped entirely for this call.
        if (missingKeyHandler.isStalling(elapsedRealtimeUs)) {
            return
        }
        try {
            super.render(positionUs, elapsedRealtimeUs)
        } catch (exception: ExoPlaybackException) {
            val cryptoException = exception.cause

            // Only a crypto failure with ERROR_NO_KEY is absorbed; any other error, or one with a
            // different cause, is rethrown unchanged.
            if (cryptoException !is MediaCodec.CryptoException || cryptoException.errorCode != MediaCodec.CryptoException.ERROR_NO_KEY) {
                throw exception
            }

            missingKeyHandler.maybeStartStallingForMissingKey(
                codecInputFormat,
                elapsedRealtimeUs,
                e = exception
            )
            // Tells the player that capabilities may have changed, so supportsFormat is asked
            // again and can now report the keyless format as unsupported.
            onRendererCapabilitiesChanged()
        }
    }

    override fun supportsFormat(mediaCodecSelector: MediaCodecSelector, format: Format): @RendererCapabilities.Capabilities Int {
        val capabilities = super.supportsFormat(mediaCodecSelector, format)

        return when {
            // Capabilities pass through unchanged unless the base renderer supports the format
            // (counting formats that exceed capabilities) and the tracker flags it; then only the
            // DRM part is marked unsupported.
            !RendererCapabilities.isFormatSupported(capabilities, true) || !missingKeyHandler.isFormatWithMissingKey(
                format
            ) -> capabilities

            else -> RendererDrmUtils.copyCapabilitiesWithUnsupportedDrm(capabilities)
        }
    }


    /**
     * Collects MediaCodecVideoRenderer.Builder settings; each setter forwards to it and returns
     * this for chaining.
     */
    class Builder(context: Context, keyStatusManager: KeyStatusTracker) {
        private val keyStatusManager = keyStatusManager
        private val builder = MediaCodecVideoRenderer.Builder(context)
        private var buildCalled = false

        fun build(): MissingKeyVideoRenderer {
            // A second build call fails with IllegalStateException, so the wrapped builder is
            // handed to exactly one renderer.
            check(!buildCalled)
            buildCalled = true
            return MissingKeyVideoRenderer(builder, keyStatusManager)
        }

        fun setAllowedJoiningTimeMs(allowedJoiningTimeMs: Long): Builder {
            builder.setAllowedJoiningTimeMs(allowedJoiningTimeMs)
            return this
        }

        fun setAssumedMinimumCodecOperatingRate(assumedMinimumCodecOperatingRate: Float): Builder {
            builder.setAssumedMinimumCodecOperatingRate(assumedMinimumCodecOperatingRate)
            return this
        }

        fun setCodecAdapterFactory(codecAdapterFactory: MediaCodecAdapter.Factory): Builder {
            builder.setCodecAdapterFactory(codecAdapterFactory)
            return this
        }

        fun setEnableDecoderFallback(enableDecoderFallback: Boolean): Builder {
            builder.setEnableDecoderFallback(enableDecoderFallback)
            return this
        }

        fun setEventHandler(eventHandler: Handler?): Builder {
            builder.setEventHandler(eventHandler)
            return this
        }

        fun setEventListener(eventListener: VideoRendererEventListener?): Builder {
            builder.setEventListener(eventListener)
            return this
        }

        fun setMaxDroppedFramesToNotify(maxDroppedFramesToNotify: Int): Builder {
            builder.setMaxDroppedFramesToNotify(maxDroppedFramesToNotify)
            return this
        }

        fun setMediaCodecSelector(mediaCodecSelector: MediaCodecSelector): Builder {
            builder.setMediaCodecSelector(mediaCodecSelector)
            return this
        }

        fun setVideoSink(videoSink: VideoSink?): Builder {
            builder.setVideoSink(videoSink)
            return this
        }
    }
}
