/*
 * Renders text tracks through the metadata renderer path, passing on metadata up to a target
 * buffer ahead of playback instead of at its display time. onStreamChanged reads the first format
 * to decide whether cues are sideloaded and whether WebVTT on the custom text track types is
 * output eagerly. render then shifts the position it passes down, and isReady waits only on
 * sideloaded tracks. supportsFormat rejects formats whose text track kind maps to another track
 * type, so each instance serves one kind.
 */
package com.valsafen.android.internal.render

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.internal.player.media3.entries
import com.valsafen.android.internal.track.TextTrackMetadata
import com.valsafen.android.internal.track.getTextTrackType
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@UnstableApi
internal class TextMetadataRenderer(
    output: MetadataOutput,
    outputLooper: Looper?,
    decoderFactory: MetadataDecoderFactory,
    trackType: @C.TrackType Int,
    targetBuffer: Duration = 20.seconds,

    ) : EventMetadataRenderer(output, outputLooper, decoderFactory, trackType = trackType) {
    private var isSideloaded = false

    private var outputEagerly = false

    private var streamFormat: Format? = null

    /**
     * Look-ahead in microseconds; the default of 20 seconds gives 20,000,000.
     */
    private val targetBufferUs = targetBuffer.inWholeMicroseconds

    override fun getName(): String = "TextAsMetadataRenderer"

    override fun isReady(): Boolean {
        return when {
            // Streams that are absent, not sideloaded, or have metadata waiting never hold
            // playback back; a sideloaded stream reports not ready once ended or after a stream
            // error.
            streamFormat == null || !isSideloaded || hasPendingMetadata() -> true
            else -> {
                if (isEnded()) {
                    return false
                }
                try {
                    maybeThrowStreamError()
                } catch (e: IOException) {
                    return false
                }
                isSourceReady()
            }
        }
    }

    override fun onDisabled() {
        streamFormat = null

        outputEagerly = false
        isSideloaded = false

        super.onDisabled()
    }

    override fun onStreamChanged(formats: Array<out Format>, startPositionUs: Long, offsetUs: Long,
                                 mediaPeriodId: MediaSource.MediaPeriodId) {
        val format = formats[0]
        streamFormat = format

        val mimes = format.codecs?.split(' ')

        // WebVTT cues on the custom text track types are output as soon as they are read
        outputEagerly = (trackType == C.TRACK_TYPE_CUSTOM_BASE + 1 || trackType == C.TRACK_TYPE_CUSTOM_BASE + 2) && mimes != null && (mimes.contains(
            "text/vtt") || mimes.contains("application/x-mp4-vtt"))

        // Sideloaded means the first TextTrackMetadata entry names a source; with no such entry,
        // it stays false.
        isSideloaded = format.metadata?.entries?.filterIsInstance<TextTrackMetadata>()
            ?.firstOrNull()?.source != null

        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        val effectivePosition = when {
            // Long.MAX_VALUE makes every sample read so far already due; otherwise, at 5 s with
            // the default buffer, metadata up to 25,000,000 µs is output.
            outputEagerly -> Long.MAX_VALUE
            else -> positionUs + targetBufferUs
        }
        super.render(effectivePosition, elapsedRealtimeUs)
    }

    override fun supportsFormat(format: Format): Int {
        val capabilities = super.supportsFormat(format)

        return when {
            // let runs even on a null kind, so getTextTrackType still gets the label; a supported
            // format mapping to another track type gets capabilities built from 0.
            RendererCapabilities.isFormatSupported(capabilities, false) && format.metadata?.entries
                ?.filterIsInstance<TextTrackMetadata>()?.firstOrNull()?.kind.let { getTextTrackType(it, format.label) } != trackType -> {
                RendererCapabilities.create(0)
            }

            else -> capabilities
        }
    }
}
