/*
 * Numeric ids of the analytics event kinds; the event serializers write the id second in their
 * JSON arrays.
 */
package com.valsafen.android.internal.analytics

/**
 * @exclude
 * Represents the type of events, sending to the analytics service
 */
enum class EventType(val id: Int) {
    /**
     * The numeric ids are sent on the wire, so they must not be renumbered.
     */
    NEW_IMPRESSION(1),
    VALSAFEN_ERROR(4),
    VALSAFEN_INVALID_LICENSE(5),
    THEOADS_IMPRESSION(9),
}
