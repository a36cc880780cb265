/*
 * Passes every transfer callback on to both a DefaultBandwidthMeter and a TransferBandwidthMeter,
 * and exposes one combined estimate. Both meters report to one shared listener, which reads the
 * combined estimate and re-dispatches it to registered listeners only when it has changed. The
 * raw-bytes callback is not used.
 */
package com.valsafen.android.internal.upstream

import android.os.Handler

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

/**
 * Combines [DefaultBandwidthMeter] and [TransferBandwidthMeter] measurements and dispatches results
 * for [BandwidthMeter] consumers (e.g. ABR algorithm).
 */
class DefaultMeterBackend(
    handler: Handler,
    private val defaultMeter: DefaultBandwidthMeter,
    private val slowBandwidthMeter: TransferBandwidthMeter = TransferBandwidthMeter(),
): Media3BandwidthMeterBackend {

    /**
     * Holds the listeners registered through addEventListener. These receive the combined
     * estimate, not either meter's own value.
     */
    private val eventDispatcher = EventListener.EventDispatcher()
    /**
     * Starts at 0, so an initial combined estimate of 0 is never dispatched.
     */
    private var lastReportedBitrateEstimate: Long = 0
    /**
     * Both meters call this listener, and it ignores the estimate they pass in, so each event
     * carries the combined value from bitrateEstimate.
     */
    private val backendListener = BandwidthMeter.EventListener { elapsedMs, bytes, _ ->
        val estimate = bitrateEstimate
        // Repeated estimates are skipped.
        if (estimate != lastReportedBitrateEstimate) {
            lastReportedBitrateEstimate = estimate
            eventDispatcher.bandwidthSample(elapsedMs, bytes, estimate)
        }
    }

    /**
     * The shared listener is registered with the constructor's handler, so its callbacks and
     * lastReportedBitrateEstimate updates run on that handler.
     */
    init {
        defaultMeter.addEventListener(handler, backendListener)
        slowBandwidthMeter.addEventListener(handler, backendListener)
    }

    override val bitrateEstimate: Long
        get() =
            // While the slow meter is measuring, use the lower of both meters' estimates.
            if (slowBandwidthMeter.isMeasuring()) {
                // Example: with the default meter at 5,000,000 bps and the slow meter at 3,000,000
                // bps, 3,000,000 is reported.
                minOf(
                    defaultMeter.bitrateEstimate,
                    slowBandwidthMeter.bitrateEstimate,
                )
            } else {
                // When the slow meter is not measuring, its estimate is ignored entirely.
                defaultMeter.bitrateEstimate
            }

    override fun addEventListener(
        eventHandler: Handler,
        eventListener: EventListener,
    ) {
        eventDispatcher.addListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        eventDispatcher.removeListener(eventListener)
    }

    /**
     * The backend itself acts as the transfer listener, fanning each callback out to both meters.
     */
    override val transferListener: TransferListener
        get() = this

    override fun onTransferInitializing(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        // Each callback reaches the default meter first, then the slow meter, so both see every
        // transfer event in the same order.
        defaultMeter.onTransferInitializing(source, dataSpec, isNetwork)
        slowBandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        defaultMeter.onTransferStart(source, dataSpec, isNetwork)
        slowBandwidthMeter.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int,
    ) {
        defaultMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
        slowBandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) {
        defaultMeter.onTransferEnd(source, dataSpec, isNetwork)
        slowBandwidthMeter.onTransferEnd(source, dataSpec, isNetwork)
    }

    /**
     * Both meters are driven only by byte counts from onBytesTransferred, so raw bytes are not
     * needed here.
     */
    override fun onBytesReceived(
        source: DataSource,
        dataSpec: DataSpec,
        bytes: ByteArray,
        isNetwork: Boolean,
    ) {
        // Do nothing
    }

    /**
     * Reports false, which matches the no-op onBytesReceived.
     */
    override fun supportsBytesReceived(): Boolean {
        return false
    }
}
