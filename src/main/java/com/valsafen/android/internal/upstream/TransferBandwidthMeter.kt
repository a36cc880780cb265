/*
 * Estimates bandwidth from network transfers tracked between onTransferStart and onTransferEnd,
 * each keyed by its data source and spec. Every chunk adds to its record's byte count. Once any
 * tracked transfer has run past 100 ms, the current transfer's cumulative bytes and elapsed time
 * go to bitrateEstimator. Changed estimates are reported to registered listeners, and until
 * measuring begins the estimate is Long.MAX_VALUE.
 */
package com.valsafen.android.internal.upstream

import android.os.Handler
import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

@OptIn(ExperimentalTime::class)
class TransferBandwidthMeter: BandwidthMeter, TransferListener {
    /**
     * Records exist only for network transfers; non-network callbacks never touch the map.
     */
    private val transfers = ConcurrentHashMap<Pair<DataSource, DataSpec>, TransferRecord>()
    private val eventDispatcher = BandwidthMeter.EventListener.EventDispatcher()
    private val bitrateEstimator = BitrateEstimator()
    /**
     * Starts at Long.MAX_VALUE, so any finite first estimate counts as changed and gets reported.
     */
    private var lastReportedBitrateEstimate = Long.MAX_VALUE

    override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
        eventDispatcher.addListener(eventHandler, eventListener)
    }

    /**
     * A single transfer started 60 ms ago yields Long.MAX_VALUE; past 100 ms it yields the
     * estimator's value.
     */
    override fun getBitrateEstimate(): Long {
        if (transfers.isEmpty()) {
            return Long.MAX_VALUE
        }
        if (!isMeasuring()) {
            return Long.MAX_VALUE
        }
        return bitrateEstimator.estimate
    }

    fun isMeasuring(): Boolean {
        val now = SystemClock.elapsedRealtimeNanos()
        if (transfers.isEmpty()) {
            return false
        }
        // Any transfer past the gap enables measuring, so while an older transfer is open, bytes
        // from a younger one also count.
        return transfers.any { now - it.value.startTime > GAP_TO_START_MEASURING_NS }
    }

    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int
    ) {
        if (!isNetwork) {
            return
        }
        if (dataSpec.isFlagSet(DataSpec.FLAG_MIGHT_NOT_USE_FULL_NETWORK_SPEED)) {
            // Ignore transfers that may not use the full network speed.
            return
        }
        // Bytes for a transfer that was never started, or has already ended, are dropped.
        val transferRecord = transfers[source to dataSpec] ?: return
        val bytesAccumulated = transferRecord.bytesAccumulated + bytesTransferred
        transferRecord.bytesAccumulated = bytesAccumulated

        val now = SystemClock.elapsedRealtimeNanos()
        // Elapsed time runs from the transfer's start, not from the previous chunk, matching the
        // cumulative byte count.
        val timeTaken = (now - transferRecord.startTime).toDuration(DurationUnit.NANOSECONDS)
        if (isMeasuring()) {
            bitrateEstimator.addEstimate(bytesAccumulated, timeTaken)
            val timeTakenMs = timeTaken.toInt(DurationUnit.MILLISECONDS)
            val bitrateEstimate = getBitrateEstimate()
            // Durations under 1 ms truncate to 0, so such samples are not reported, and neither is
            // an unchanged estimate.
            if (timeTakenMs != 0 && bytesAccumulated != 0L && bitrateEstimate != lastReportedBitrateEstimate) {
                lastReportedBitrateEstimate = bitrateEstimate
                eventDispatcher.bandwidthSample(timeTakenMs, bytesAccumulated, bitrateEstimate)
            }
        }
    }

    override fun onTransferEnd(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean
    ) {
        if (!isNetwork) {
            return
        }
        // Removing the record stops its bytes from counting and may end measuring.
        transfers.remove(source to dataSpec)
    }

    /**
     * Tracking begins only at onTransferStart.
     */
    override fun onTransferInitializing(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean
    ) {}

    override fun onTransferStart(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean
    ) {
        if (!isNetwork) {
            return
        }
        // A repeated start for the same pair replaces the record and resets its byte count to
        // zero.
        transfers[source to dataSpec] = TransferRecord(SystemClock.elapsedRealtimeNanos(), 0)
    }

    override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
        eventDispatcher.removeListener(eventListener)
    }

    override fun getTransferListener(): TransferListener {
        return this
    }

    /**
     * A collection of parameters we need to know to track transfer bandwidth.
     */
    class TransferRecord(
        val startTime: Long,
        var bytesAccumulated: Long
    )

    companion object {
        /**
         * 100 ms in nanoseconds, to compare with SystemClock.elapsedRealtimeNanos.
         */
        private val GAP_TO_START_MEASURING_NS = 100.milliseconds.inWholeNanoseconds
    }
}
