/*
 * Implements HespApi by passing latency-recovery seeks from the latency manager on to registered
 * listeners, and by seeking the player to the live edge on request. The subscription to the
 * manager is made at construction and is undone only by destroy.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.latency.Media3LatencyManagerEventListener
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import org.json.JSONObject

internal class HespApiImpl(private val player: MediaPlayerImpl, private val latencyManager: LatencyManagerImpl) : HespApi {

    private val listeners = mutableListOf<HespApi.EventListener>()

    /**
     * Turns each latency manager recovery seek into an onLatencyRecoverySeek call on every
     * listener registered at that moment.
     */
    private val latencyManagerListener =
        object : Media3LatencyManagerEventListener {
            override fun onLatencyRecoverySeek() {
                for (listener in listeners) {
                    listener.onLatencyRecoverySeek()
                }
            }
        }

    init
    {
        latencyManager.addEventListener(latencyManagerListener)
    }

    override fun addEventListener(eventListener: HespApi.EventListener) {
        // Duplicates are kept, so a listener added twice is notified twice; each removal drops
        // only one entry.
        listeners += eventListener
    }

    fun destroy() {
        latencyManager.removeEventListener(latencyManagerListener)
        listeners.clear()
    }

    override fun getManifest(): JSONObject? {
        return null
    }

    override fun goLive() {
        player.currentTime = Double.POSITIVE_INFINITY
        for (listener in listeners) {
            listener.onGoLive()
        }
    }

    override fun isLive(): Boolean {
        return true
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        listeners -= eventListener
    }

}
