/*
 * A bandwidth estimator offering what a media3 BandwidthMeter needs: a bitrate estimate, a
 * transfer listener to feed and event listener registration. It also receives transfers and raw
 * bytes itself through the interfaces it extends.
 */
package com.valsafen.android.internal.upstream

import android.os.Handler
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter

/**
 * One way of measuring bandwidth that [SwitchingBandwidthMeter] can switch to.
 */
interface Media3BandwidthMeterBackend : TransferListener, BytesReceivedListener {
    val bitrateEstimate: Long
    val transferListener: TransferListener

    fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener)

    fun removeEventListener(eventListener: BandwidthMeter.EventListener)
}
