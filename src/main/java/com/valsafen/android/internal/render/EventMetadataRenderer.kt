/*
 * Feeds media3 metadata samples to a listener in step with playback. Each render pass alternates
 * between readMetadata, which decodes at most one sample into pendingMetadata, and outputMetadata,
 * which releases it once due. The loop stops the first time nothing is released, so one pass can
 * deliver several samples that are already due. Pending times are stored relative to the stream
 * offset, so a stream change can re-base them. With an output looper, metadata reaches the output
 * on that thread by message; otherwise it goes directly on the rendering thread.
 */
package com.valsafen.android.internal.render

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer

/**
 * A metadata renderer for one track type of its own: it decodes each sample with a decoder from
 * [decoderFactory] and hands the metadata to [output] on [outputLooper] once the playback position
 * reaches it (or as soon as it is decoded with [outputMetadataEarly]). Subclasses refine readiness,
 * the render position and the formats they take.
 */
@UnstableApi
internal open class EventMetadataRenderer(
    private val output: MetadataOutput,
    outputLooper: Looper?,
    private val decoderFactory: MetadataDecoderFactory,
    private val outputMetadataEarly: Boolean = false,
    trackType: Int = C.TRACK_TYPE_METADATA,
) : BaseRenderer(trackType), Handler.Callback {

    /**
     * Null when no looper is given; outputMetadata then calls the output directly.
     */
    private val outputHandler = outputLooper?.let { Handler(it, this) }
    private val buffer = MetadataInputBuffer()
    private var decoder: MetadataDecoder? = null
    private var inputStreamEnded = false
    private var outputStreamEnded = false
    private var pendingMetadata: Metadata? = null
    /**
     * Subtracted from sample times. It is TIME_UNSET until the first onStreamChanged, and again
     * after onDisabled.
     */
    private var outputStreamOffsetUs = C.TIME_UNSET

    override fun getName(): String = "EventMetadataRenderer"

    override fun supportsFormat(format: Format): Int =
        if (decoderFactory.supportsFormat(format)) {
            // Encrypted metadata is reported as unsupported DRM even when the decoder factory
            // knows the format.
            RendererCapabilities.create(if (format.cryptoType == C.CRYPTO_TYPE_NONE) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_DRM)
        } else {
            RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
        }

    override fun onStreamChanged(formats: Array<out Format>, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
        // One decoder is made from the first format of the new stream; the other formats are
        // ignored.
        decoder = decoderFactory.createDecoder(formats[0])
        // Re-bases a pending entry so it still comes out at the same position. With old offset
        // 1000 and new offset 3000, a pending time of 500 becomes 500 + 1000 − 3000 = −1500, which
        // is still due at position 1500.
        pendingMetadata?.let { pendingMetadata = it.copyWithPresentationTimeUs(it.presentationTimeUs + outputStreamOffsetUs - offsetUs) }
        outputStreamOffsetUs = offsetUs
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamWasReset: Boolean) {
        // A seek drops the waiting entry and clears the ended flags, so reading resumes.
        pendingMetadata = null
        inputStreamEnded = false
        outputStreamEnded = false
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        var working = true
        while (working) {
            readMetadata()
            working = outputMetadata(positionUs)
        }
    }

    private fun readMetadata() {
        // Only one decoded entry is held; while it waits, no further sample is read.
        if (inputStreamEnded || pendingMetadata != null) return
        buffer.clear()
        val formatHolder = formatHolder
        when (readSource(formatHolder, buffer, 0)) {
            C.RESULT_BUFFER_READ -> if (buffer.isEndOfStream) {
                inputStreamEnded = true
            } else if (buffer.timeUs >= lastResetPositionUs) {
                buffer.subsampleOffsetUs = formatHolder.format?.subsampleOffsetUs ?: 0
                buffer.flip()
                val metadata = decoder?.decode(buffer)
                // An empty or undecodable sample leaves nothing pending. outputMetadata then
                // returns false, and the current render pass ends.
                if (metadata != null && metadata.length() > 0) {
                    pendingMetadata = Metadata(buffer.timeUs - outputStreamOffsetUs, *Array(metadata.length()) { metadata[it] })
                }
            }
            // A format read only updates the subsample offset; the decoder remains the one made in
            // onStreamChanged.
            C.RESULT_FORMAT_READ -> formatHolder.format?.let { format ->
                buffer.subsampleOffsetUs = format.subsampleOffsetUs
            }
        }
    }

    private fun outputMetadata(positionUs: Long): Boolean {
        val metadata = pendingMetadata
        var didOutput = false
        // Due once the position, relative to the stream offset, reaches the entry's time.
        // outputMetadataEarly releases it as soon as it is decoded.
        if (metadata != null && (outputMetadataEarly || metadata.presentationTimeUs <= positionUs - outputStreamOffsetUs)) {
            if (outputHandler != null) outputHandler.obtainMessage(MSG_INVOKE_RENDERER, metadata).sendToTarget()
            else output.onMetadata(metadata)
            pendingMetadata = null
            didOutput = true
        }
        // The renderer ends only after the end of the stream is read and the last entry has gone
        // out.
        if (inputStreamEnded && pendingMetadata == null) outputStreamEnded = true
        return didOutput
    }

    /** Whether decoded metadata waits for the playback position to reach it. */
    protected fun hasPendingMetadata(): Boolean = pendingMetadata != null

    override fun onDisabled() {
        pendingMetadata = null
        decoder = null
        outputStreamOffsetUs = C.TIME_UNSET
    }

    override fun isEnded(): Boolean = outputStreamEnded

    /**
     * Always ready, so metadata never holds back playback.
     */
    override fun isReady(): Boolean = true

    override fun handleMessage(msg: Message): Boolean {
        // Other messages return false, so the Handler treats them as unhandled.
        if (msg.what != MSG_INVOKE_RENDERER) return false
        output.onMetadata(msg.obj as Metadata)
        return true
    }

    private companion object {
        const val MSG_INVOKE_RENDERER = 1
    }
}
