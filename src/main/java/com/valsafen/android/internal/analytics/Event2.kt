package com.valsafen.android.internal.analytics

import com.google.gson.JsonElement

/**
 * @exclude
 * Events being sent to the analytics service
 */
internal abstract class Event2(
        val eventType: EventType2,
        val eventTime: Long = System.currentTimeMillis(),
        var sequenceNumber: Long = 0
    ) {

    /**
     * Each subtype emits a positional JSON array starting with sequence number, type id and event
     * time.
     */
    abstract fun serialize(): JsonElement?

    val isImmediateEvent: Boolean
        get() = eventType == EventType2.NEW_IMPRESSION || eventType == EventType2.VALSAFEN_INVALID_LICENSE

}
