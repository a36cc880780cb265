/*
 * Chromecast connection callback that forwards cast start and stop to the TheoLiveIntegration;
 * join, leave and the synchronous hooks defer to the interface defaults.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.source.SourceDescription

internal class CastingCallback(private val theoLiveIntegration: TheoLiveIntegration) : ChromecastConnectionCallback {

    override fun onJoin(description: SourceDescription?): SourceDescription? {
        return super.onJoin(description)
    }

    override suspend fun onJoinAsync(description: SourceDescription?): SourceDescription? {
        return super.onJoinAsync(description)
    }

    override fun onLeave(description: SourceDescription?): SourceDescription? {
        return super.onLeave(description)
    }

    override suspend fun onLeaveAsync(description: SourceDescription?): SourceDescription? {
        return super.onLeaveAsync(description)
    }

    override fun onStart(description: SourceDescription?): SourceDescription? {
        return super.onStart(description)
    }

    override suspend fun onStartAsync(sourceDescription: SourceDescription?): SourceDescription? {
        // Set before the lookup, so getCastSourceAndUpdateDistributionState sees the new casting
        // state; the incoming sourceDescription is ignored and the integration's source is
        // returned instead.
        theoLiveIntegration.isCasting = true
        return theoLiveIntegration.getCastSourceAndUpdateDistributionState()
    }

    override fun onStop(description: SourceDescription?): SourceDescription? {
        return super.onStop(description)
    }

    override suspend fun onStopAsync(sourceDescription: SourceDescription?): SourceDescription? {
        // Mirrors start: the flag is cleared first, then the integration supplies the source to
        // return.
        theoLiveIntegration.isCasting = false
        return theoLiveIntegration.getCastSourceAndUpdateDistributionState()
    }

}
