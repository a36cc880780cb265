/*
 * Typed keys for the text track list events (add, remove and list change), each built by
 * EventTypeImpl and exposed to Java as a static field.
 */
package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the text track list events.
 */
object TextTrackListEventTypes {
    @JvmField
    val ADDTRACK: EventType<AddTrackEvent> = EventTypeImpl("addtrack")

    @JvmField
    val REMOVETRACK: EventType<RemoveTrackEvent> = EventTypeImpl("removetrack")

    @JvmField
    val TRACKLISTCHANGE: EventType<TrackListChangeEvent> = EventTypeImpl("tracklistchange")

}
