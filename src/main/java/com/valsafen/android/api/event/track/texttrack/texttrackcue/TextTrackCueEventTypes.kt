/*
 * Typed keys for the cue-level events (enter, exit and update), each built by EventTypeImpl from a
 * lowercase name.
 */
package com.valsafen.android.api.event.track.texttrack.texttrackcue

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the text track cue events.
 */
object TextTrackCueEventTypes {
    @JvmField
    val ENTER: EventType<EnterEvent> = EventTypeImpl("enter")

    @JvmField
    val EXIT: EventType<ExitEvent> = EventTypeImpl("exit")

    @JvmField
    val UPDATE: EventType<UpdateEvent> = EventTypeImpl("update")

}
