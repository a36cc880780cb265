package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * @exclude
 * Events being sent to the analytics service, representing errors when verifying player licenses.
 */
internal class LicenseErrorEvent(private val error: String, eventTime: Long = System.currentTimeMillis(), sequenceNumber: Long = 0):
        Event(EventType.VALSAFEN_INVALID_LICENSE, eventTime, sequenceNumber) {

    /**
     * Array layout: sequence number, type id, event time, error text, with no playback position.
     */
    override fun serialize(): JsonElement? {
        val event = JsonArray()
        event.add(sequenceNumber)
        event.add(eventType.id)
        event.add(eventTime)
        event.add(error)
        return event
    }
}
