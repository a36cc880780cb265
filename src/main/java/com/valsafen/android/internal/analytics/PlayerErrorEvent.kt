/*
 * Builds the analytics error event, VALSAFEN_ERROR (id 4), from an error text and a playback
 * position given by the caller. It serializes them into a positional JSON array after the fields
 * every event shares.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * @exclude
 * Events being sent to the analytics service, representing specific errors when playing content.
 */
internal class PlayerErrorEvent(
        private val error: String,
        private val currentTime: Long,
        eventTime: Long = System.currentTimeMillis(),
        sequenceNumber: Long = 0): Event(EventType.VALSAFEN_ERROR, eventTime, sequenceNumber) {

    /**
     * Array layout: sequence number, type id, event time, current time, error text; the receiver
     * reads fields by position.
     */
    override fun serialize(): JsonElement? {
        val event = JsonArray()
        // The field is read at serialize time, so a sequence number assigned after construction is
        // the one that gets sent.
        event.add(sequenceNumber)
        event.add(eventType.id)
        event.add(eventTime)
        // Unlike other events, error events also carry the playback position given by the caller.
        event.add(currentTime)
        event.add(error)
        return event
    }
}
