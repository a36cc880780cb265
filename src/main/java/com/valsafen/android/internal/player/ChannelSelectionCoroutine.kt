/*
 * Waits for a channel's distribution, publishes it when it has changed, and then chooses a live
 * endpoint, passing each outcome to the matching integration handler.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.internal.event.player.theolive.DistributionLoadedEventImpl
import com.valsafen.android.internal.theolive.utils.ChannelDeferred

internal suspend fun TheoLiveIntegration.runChannelSelection(
    entry: ChannelDeferred
) {
    val distribution = try {
        // Only NoDistributionFoundException ends selection through handleLiveChannelNotFound; any
        // other failure propagates to the caller.
        entry.await()
    } catch (e: ChannelDeferred.NoDistributionFoundException) {
        return handleLiveChannelNotFound(e)
    }
    // A repeat of the current distribution skips the loaded event and the CMCD update.
    if (distribution != currentDistribution) {
        currentDistribution = distribution
        events.dispatchEvent(DistributionLoadedEventImpl(distribution))
        cmcdProvider?.updateTheoLiveChannel(distribution)
    }
    when (
        val liveResult = endpointSelector.selectLiveEndpoint(distribution, currentSource, currentEndpoint)
    ) {
        is EndpointResult.SuccessResult -> handleChannelOnline(liveResult.endpoint, entry)
        is EndpointResult.InvalidSecurityResult -> reportError(liveResult.exception)
        is EndpointResult.ErrorResult -> handleLiveChannelNotFound(liveResult.exception)
        is EndpointResult.AllOfflineResult -> handleChannelOffline(entry)
    }
}
