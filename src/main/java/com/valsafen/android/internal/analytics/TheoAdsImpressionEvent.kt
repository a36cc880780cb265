package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray

/**
 * @exclude
 * Events being sent to the analytics service, representing a new ads impression event.
 */
internal class TheoAdsImpressionEvent : Event(EventType.THEOADS_IMPRESSION) {

    /**
     * Only the common three fields are sent: sequence number, type id and event time.
     */
    override fun serialize(): JsonArray {
        val event = JsonArray()
        event.add(sequenceNumber)
        event.add(eventType.id)
        event.add(eventTime)
        return event
    }

}
