/*
 * Decodes EMSG samples handed to it as a Media3 TrackOutput and routes them by scheme URI.
 * HESP-scheme messages either replace the stored init data, parsed from JSON, or carry timestamps
 * that go to the timestamps handler and, when a time code follows, into the time code sample
 * queue. Other messages with ID3 payloads are held by sampleData and written to the ID3 queue on
 * the next sampleMetadata call, at that call's time. Decode failures are logged rather than
 * thrown.
 */
package com.valsafen.android.internal.hesp

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.emsg.EventMessageDecoder
import com.valsafen.android.internal.text.TimeCode
import com.valsafen.android.internal.util.Logger2
import kotlinx.serialization.json.Json
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * TrackOutput implementation that receives EMSG boxes
 * and decodes them using Media3's EventMessageDecoder.
 */
internal class EmsgTrackOutput(
    private val timestampsHandler: TimestampsHandler,
    private val timeCodeSampleQueue: SampleQueue,
    private val id3SampleQueue: SampleQueue? = null
) : TrackOutput {
    /**
     * Null until an "initdata" message is decoded; each later one replaces it.
     */
    var emsgInitData: HespEmgsInitData? = null
        private set

    private val eventMessageDecoder = EventMessageDecoder()

    /**
     * Set by sampleData and consumed by the following sampleMetadata, so the two calls must
     * alternate per sample.
     */
    private var pendingId3Data: ByteArray? = null

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        sampleDataPart: Int
    ): Int {
        return 0
    }

    override fun sampleData(
        data: ParsableByteArray,
        length: Int,
        sampleDataPart: Int
    ) {
        // Parse time is measured only while the tag is enabled, and a warning is logged when it
        // exceeds 5 ms.
        val isTiming = Logger2.isTagEnabled("THEO_HESP")
        val sampleTimeSource = if (isTiming) TimeSource.Monotonic.markNow() else null
        try {
            val message = eventMessageDecoder.decode(data)

            when (message.schemeIdUri) {
                "urn:theo:hesp:2020" -> handleMessage(message)
                else -> {
                    // Stash ID3 data until the next sampleMetadata call
                    if (id3SampleQueue != null && message.wrappedMetadataFormat?.sampleMimeType == MimeTypes.APPLICATION_ID3) {
                        // Overwrites any payload not yet flushed, so only the last ID3 message
                        // before sampleMetadata is written.
                        pendingId3Data = message.messageData
                    }
                }
            }
        } catch (e: Exception) {
            // Invalid EMSG data — log and continue (don't crash extraction)
            if (Logger2.isTagEnabled("THEO_HESP")) {
                val msg = "EMSG parse error: ${e.message}"
                Log.w("THEO_HESP", msg)
                Logger2.dispatchLog(Log.WARN, "THEO_HESP", msg)
            }
        } finally {
            if (sampleTimeSource != null) {
                val elapsed = sampleTimeSource.elapsedNow().inWholeMilliseconds
                if (elapsed > 5L && Logger2.isTagEnabled("THEO_HESP")) {
                    val msg = "EMSG parse slow: ${elapsed}ms (length=$length)"
                    Log.w("THEO_HESP", msg)
                    Logger2.dispatchLog(Log.WARN, "THEO_HESP", msg)
                }
            }
        }
    }

    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        cryptoData: TrackOutput.CryptoData?
    ) {
        // Flush pending ID3 data into the ID3 SampleQueue
        val id3Data = pendingId3Data
        // Cleared before writing so a payload is flushed at most once; a call with nothing pending
        // does nothing.
        pendingId3Data = null
        if (id3Data != null && id3SampleQueue != null) {
            id3SampleQueue.sampleData(ParsableByteArray(id3Data), id3Data.size)
            // The whole payload is one key-frame sample at offset 0, stamped with the container's
            // timeUs.
            id3SampleQueue.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, id3Data.size, 0, null)
        }
    }

    override fun format(format: Format) {
        // not relevant
    }

    fun handleMessage(message: EventMessage) {
        // Messages with any other value are ignored.
        when (message.value) {
            "timestamps:v2" -> handleTimestampsMessage(message)
            "initdata" -> handleInitDataMessage(message)
        }
    }

    private fun handleInitDataMessage(message: EventMessage) {
        val messageString = String(message.messageData, Charsets.UTF_8)
        // A malformed payload throws here, and emsgInitData keeps its earlier value.
        this.emsgInitData = Json.decodeFromString<HespEmgsInitData>(messageString)
    }

    private fun handleTimestampsMessage(message: EventMessage) {
        val data = ByteBuffer.wrap(message.messageData)
        data.order(ByteOrder.BIG_ENDIAN)

        // The fixed header is two 8-byte longs plus one 4-byte int, 20 bytes in all; a shorter
        // payload throws, and sampleData's catch logs it.
        require(data.remaining() >= 20)

        // Fields are read as milliseconds: a stored 1500 becomes 1.5 s, and later 1,500,000 µs as
        // the time code sample time.
        val playheadTime = data.getLong().milliseconds
        val adAvailWallclockTime = data.getLong().milliseconds
        val wallclockOffset = data.getInt().milliseconds

        // Feed the encoded time code into the time code sample queue
        if (data.remaining() >= 8) {
            // A time code is read only if at least 8 bytes follow the header; otherwise only the
            // handler is called.
            val seiTimeCode = TimeCode.decodeEmsg(data)
            val sampleData = ParsableByteArray(seiTimeCode.encode())
            val sampleSize = sampleData.bytesLeft()

            // Reading starts at byte 0, so the whole encoded time code is copied into the queue.
            sampleData.setPosition(0)
            timeCodeSampleQueue.sampleData(sampleData, sampleSize)
            timeCodeSampleQueue.sampleMetadata(
                playheadTime.inWholeMicroseconds,
                C.BUFFER_FLAG_KEY_FRAME,
                sampleSize,
                0,
                null
            )
        }

        // Relay to the TimestampsHandler
        timestampsHandler.handleTimestamps(playheadTime, adAvailWallclockTime, wallclockOffset)
    }
}
