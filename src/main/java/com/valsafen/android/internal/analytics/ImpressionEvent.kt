package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.valsafen.android.api.source.SourceType

/**
 * @exclude
 * Events being sent to the analytics service, representing new user playing source event.
 */
internal class ImpressionEvent(
        private val source: String,
        val sourceType: SourceType?,
        eventTime: Long = System.currentTimeMillis(),
        sequenceNumber: Long = 0):
    Event(EventType.NEW_IMPRESSION, eventTime, sequenceNumber) {

    /**
     * Array layout: sequence number, type id, event time, source; the source type is not in the
     * event but goes into the report header.
     */
    override fun serialize(): JsonElement? {
        val event = JsonArray()
        event.add(sequenceNumber)
        event.add(eventType.id)
        event.add(eventTime)
        event.add(source)
        return event
    }
}
