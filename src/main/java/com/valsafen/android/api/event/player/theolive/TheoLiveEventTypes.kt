/*
 * Holds one typed EventType key per live channel event, each built by EventTypeImpl from a
 * lowercase name; the generic parameter ties listeners to the matching event interface.
 */
package com.valsafen.android.api.event.player.theolive

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the live channel events.
 */
object TheoLiveEventTypes {
    @JvmField
    val DISTRIBUTIONLOADSTART: EventType<DistributionLoadStartEvent> = EventTypeImpl("distributionloadstart")

    @JvmField
    val DISTRIBUTIONLOADED: EventType<DistributionLoadedEvent> = EventTypeImpl("distributionloaded")

    @JvmField
    val DISTRIBUTIONOFFLINE: EventType<DistributionOfflineEvent> = EventTypeImpl("distributionoffline")

    @JvmField
    val ENDPOINTLOADED: EventType<EndpointLoadedEvent> = EventTypeImpl("endpointloaded")

    @JvmField
    val INTENTTOFALLBACK: EventType<IntentToFallbackEvent> = EventTypeImpl("intenttofallback")

}
