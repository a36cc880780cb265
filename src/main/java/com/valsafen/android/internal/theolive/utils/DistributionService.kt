/*
 * Hands out ChannelDeferred fetches keyed by distribution and organization ids, reusing a cached
 * one when the device type matches and otherwise creating one that replaces the map entry. All
 * fetches share one scope on the default dispatcher with a SupervisorJob, so one failing fetch
 * does not cancel the rest.
 */
package com.valsafen.android.internal.theolive.utils

import android.util.Log
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.util.DiscoveryIds
import com.valsafen.android.internal.util.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class DistributionService constructor(
    private val network: NetworkManager,
    private val config: THEOLiveConfig,
) {

    /**
     * At most one entry per id pair; a request with another device type overwrites it.
     */
    private val map = mutableMapOf<DiscoveryIds,ChannelDeferred>()

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    fun getDistribution(
        distributionId: String,
        organizationId: String?,
        headers: Map<String, String> = emptyMap(),
        deviceType: String,
        profile: String?,
    ) : ChannelDeferred {
        val key = DiscoveryIds(distributionId, organizationId)
        val deferred = map[key]
        if (deferred != null)
        {
            // Only deviceType is compared, so a call with different headers or profile gets the
            // entry built with the earlier values.
            if (deviceType == deferred.deviceType)
            {
                return deferred
            }
        }
        if (Logger2.isTagEnabled("THEO_Live")) {
            val message = "Creating DistributionEntry for id $distributionId"
            Log.d("THEO_Live", message)
            Logger2.dispatchLog(Log.DEBUG, "THEO_Live", message)
        }

        // Construction starts the fetch at once, since ChannelDeferred calls update in its init.
        return ChannelDeferred(distributionId, organizationId, network, config, deviceType, headers, profile, scope).also {
            map[key] = it
        }
    }
}
