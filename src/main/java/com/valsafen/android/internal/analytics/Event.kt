/*
 * Base for analytics events: each subclass writes its own array, and isImmediateEvent is true only
 * for new impression and invalid license events.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonElement

/**
 * @exclude
 * Events being sent to the analytics service
 */
internal abstract class Event(
        val eventType: EventType,
        val eventTime: Long = System.currentTimeMillis(),
        var sequenceNumber: Long = 0
    ) {

    abstract fun serialize(): JsonElement?

    val isImmediateEvent: Boolean
        get() = eventType == EventType.NEW_IMPRESSION || eventType == EventType.VALSAFEN_INVALID_LICENSE

}
