/*
 * Acts as the player's bandwidth meter and transfer listener, forwarding every transfer callback
 * and estimate query to one of two backends picked by switchSourceType. Only the active backend
 * has backendListener attached, so only its samples reach handleBandwidthSample, which records
 * them in availableBandwidth and re-dispatches them to listeners registered here. A value read
 * from availableBandwidth at construction seeds the default backend's initial estimate, and the
 * instance must be built on a thread with a Looper.
 */
package com.valsafen.android.internal.upstream

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valsafen.android.api.source.SourceType

class SwitchingBandwidthMeter(context: Context) : BandwidthMeter, TransferListener, BytesReceivedListener {
    private val availableBandwidth = BandwidthStorage(context)
    /**
     * Null when nothing is stored, and cleared by the first sample that differs from it; after
     * that every valid sample is stored.
     */
    private var initialBitrateEstimate: Long? = availableBandwidth.storedBandwidth?.toLong()
    private val dispatcher = BandwidthMeter.EventListener.EventDispatcher()
    private val handler: Handler
    private val defaultBackend: DefaultMeterBackend
    private val hespBackend: HespMeterBackend
    private var backend: Media3BandwidthMeterBackend
    private val backendListener: BandwidthMeter.EventListener

    companion object {
        private fun handleBandwidthSample(
            meter: SwitchingBandwidthMeter,
            totalElapsedMs: Int,
            bytesSinceLastSample: Long,
            bitrateEstimate: Long,
        ) {
            // Samples with no elapsed time or no bytes are not stored but are still forwarded
            // below.
            if (totalElapsedMs > 0 && bytesSinceLastSample > 0L) {
                val init = meter.initialBitrateEstimate
                // While the seed is set, a matching sample is skipped: with seed 5000000, an
                // estimate of 5000000 stores nothing, while 4800000 clears the seed and stores
                // 4800000.0.
                if (init == null || init != bitrateEstimate) {
                    meter.initialBitrateEstimate = null
                    meter.availableBandwidth.storedBandwidth = bitrateEstimate.toDouble()
                }
            }
            meter.dispatcher.bandwidthSample(totalElapsedMs, bytesSinceLastSample, bitrateEstimate)
        }
    }

    init {
        // requireNotNull throws IllegalArgumentException if the constructing thread has no Looper.
        this.handler = Handler(requireNotNull(Looper.myLooper()))
        this.defaultBackend = DefaultMeterBackend(
            handler,
            DefaultBandwidthMeter.Builder(context).also {
                // Only a stored value overrides the builder's initial estimate.
                initialBitrateEstimate?.let { estimate ->
                    it.setInitialBitrateEstimate(estimate)
                }
            }.build(),
        )
        this.hespBackend = HespMeterBackend()
        this.backend = defaultBackend
        this.backendListener = BandwidthMeter.EventListener { totalElapsedMs: Int, bytesSinceLastSample: Long, bitrateEstimate: Long ->
            handleBandwidthSample(
                this,
                totalElapsedMs,
                bytesSinceLastSample,
                bitrateEstimate
            )
        }
        // Starts with the default backend attached; switchSourceType moves this one listener
        // between backends.
        this.backend.addEventListener(handler, backendListener)
    }

    override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
        dispatcher.addListener(eventHandler, eventListener)
    }

    override fun getBitrateEstimate(): Long {
        return backend.bitrateEstimate
    }

    override fun onBytesReceived(
        source: DataSource,
        dataSpec: DataSpec,
        bytes: ByteArray,
        isNetwork: Boolean,
    ) {
        // Each transfer callback goes to whichever backend is active when it arrives.
        backend.onBytesReceived(source, dataSpec, bytes, isNetwork)
    }

    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int,
    ) {
        backend.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferEnd(source, dataSpec, isNetwork)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
        dispatcher.removeListener(eventListener)
    }

    /**
     * Resets only the HESP backend, whether or not it is active.
     */
    fun reset() {
        hespBackend.reset()
    }

    override fun supportsBytesReceived(): Boolean {
        return backend.supportsBytesReceived()
    }

    fun switchSourceType(sourceType: SourceType) {
        val backend = when (sourceType) {
            SourceType.HESP -> hespBackend
            else -> defaultBackend
        }
        // Skipping an unchanged backend avoids detaching and reattaching the listener; after a
        // switch only the new backend's samples reach the dispatcher.
        if (this.backend != backend) {
            this.backend.removeEventListener(backendListener)
            this.backend = backend
            this.backend.addEventListener(this.handler, backendListener)
        }
    }

    /**
     * Returning itself routes the player's transfer events through the forwarding methods above.
     */
    override fun getTransferListener(): TransferListener {
        return this
    }
}
