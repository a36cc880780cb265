/*
 * Estimates bandwidth from the raw bytes of network transfers whose DataSpec carries
 * DataSpecMetadata marked for measurement. onTransferStart creates per-transfer state, and
 * onTransferEnd removes it, so bytes for an untracked transfer are ignored. For each received
 * chunk, onBytesReceived measures the time since the previous chunk and passes the MP4 data to a
 * chunk detector. Chunks that begin an mdat box or are too small are skipped; the rest feed
 * BitrateEstimator. The last certaintyFactor distinct estimates are kept, and their minimum is
 * published and dispatched.
 */
package com.valsafen.android.internal.upstream

import android.os.Handler
import android.os.SystemClock

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener

import com.valsafen.android.internal.player.media3.DataSpecMetadata

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.collections.ArrayDeque
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Measures bandwidth from the bytes received by network transfers that are marked for bandwidth
 * measurement. Only chunks of a minimum size that do not start a new MP4 `mdat` box are taken
 * into account.
 */
class HespMeterBackend(
    private val certaintyFactor: Int = BandwidthMeterConstants.DEFAULT_NO_OP_CERTAINTY_FACTOR,
    private val bitrateEstimator: BitrateEstimator = BitrateEstimator(),
) : Media3BandwidthMeterBackend {
    private val eventDispatcher = EventListener.EventDispatcher()

    /**
     * lastChunkTime is the start time or the previous chunk's arrival, so each duration covers
     * only the wait for the current chunk.
     */
    private class TransferState(val chunker: Mp4ChunkDetector, var lastChunkTime: Duration)

    private val transfers = ConcurrentHashMap<Pair<DataSource, DataSpec>, TransferState>()

    /**
     * Holds at most certaintyFactor recently reported estimates. With the default factor of 1,
     * only the latest is kept, so the published minimum equals it.
     */
    private val lastReportedBitrateEstimates = ArrayDeque<Long>(certaintyFactor)

    /**
     * Atomic, so bitrateEstimate can be read without taking the monitor used in onBytesReceived
     * and reset.
     */
    private val currentEstimate = AtomicLong(0)

    override fun addEventListener(
        eventHandler: Handler,
        eventListener: EventListener,
    ) {
        eventDispatcher.addListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        eventDispatcher.removeListener(eventListener)
    }

    override val transferListener: TransferListener
        get() = this

    override fun onTransferInitializing(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        // Do nothing
    }

    override fun onTransferStart(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        // The first chunk's duration is measured from this moment, so connection setup time counts
        // toward it.
        transfers[source to dataSpec] = TransferState(
            chunker = Mp4ChunkDetector.make(),
            lastChunkTime = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
        )
    }

    override val bitrateEstimate: Long
        get() = currentEstimate.get()

    override fun supportsBytesReceived(): Boolean {
        return true
    }

    override fun onBytesReceived(
        source: DataSource,
        dataSpec: DataSpec,
        bytes: ByteArray,
        isNetwork: Boolean,
    ) {
        if (isNetwork) {
            val bytesCount = bytes.size
            val dataSpecMetadata = dataSpec.customData
            if (dataSpecMetadata is DataSpecMetadata && dataSpecMetadata.useForBandwidthMeasurement) {
                transfers[source to dataSpec]?.let { transferState ->
                    val now = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
                    // The timestamp advances even for chunks that are later skipped, so a skipped
                    // chunk's time is never added to the next sample.
                    val duration = now - transferState.lastChunkTime
                    transferState.lastChunkTime = now
                    // Every chunk goes through the detector, small ones included, so its
                    // box-boundary tracking stays aligned with the stream.
                    if (!transferState.chunker.processData(bytes).didStartNewMdat) {
                        // Because let is inline, this returns from onBytesReceived itself.
                        if (bytesCount < BandwidthMeterConstants.MIN_CHUNK_SIZE_BYTES) return
                        bitrateEstimator.addEstimate(bytesCount.toLong(), duration)
                        // Truncates to whole milliseconds. A chunk arriving in under 1 ms gives 0,
                        // which still feeds the estimator but suppresses the event below.
                        val elapsedMs = duration.toInt(DurationUnit.MILLISECONDS)
                        val bitrateEstimate = bitrateEstimator.estimate
                        synchronized(this) {
                            // Repeated estimates are skipped.
                            if (elapsedMs != 0 && bytesCount != 0 && bitrateEstimate != (lastReportedBitrateEstimates.lastOrNull() ?: 0L)) {
                                // Example: with certaintyFactor 3, a history of [4M, 6M, 5M] and a
                                // new estimate of 7M, 4M is dropped, giving [6M, 5M, 7M], and 5M
                                // is published.
                                while (lastReportedBitrateEstimates.size >= certaintyFactor) lastReportedBitrateEstimates.removeFirst()
                                lastReportedBitrateEstimates.add(bitrateEstimate)
                                currentEstimate.set(lastReportedBitrateEstimates.min())
                                // Listeners receive the conservative minimum, not the raw
                                // estimator value.
                                eventDispatcher.bandwidthSample(
                                    elapsedMs,
                                    bytesCount.toLong(),
                                    currentEstimate.get()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int,
    ) {
        // Do nothing
    }

    override fun onTransferEnd(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        transfers.remove(source to dataSpec)
    }

    /**
     * Clears the estimate history and the estimator, but keeps the state of transfers already in
     * progress.
     */
    @Synchronized
    fun reset() {
        lastReportedBitrateEstimates.clear()
        currentEstimate.set(0L)
        bitrateEstimator.reset()
    }
}
