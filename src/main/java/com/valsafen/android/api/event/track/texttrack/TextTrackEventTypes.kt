/*
 * Typed keys for the text track events: cues added, changed, entered, exited, removed and updated,
 * plus the track change; each pairs a lowercase name with its event interface through
 * EventTypeImpl.
 */
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the text track events.
 */
object TextTrackEventTypes {
    @JvmField
    val ADDCUE: EventType<AddCueEvent> = EventTypeImpl("addcue")

    @JvmField
    val CHANGE: EventType<ChangeEvent> = EventTypeImpl("change")

    /**
     * Its event carries only the text track, without a cue.
     */
    @JvmField
    val CUECHANGE: EventType<CueChangeEvent> = EventTypeImpl("cuechange")

    @JvmField
    val ENTERCUE: EventType<EnterCueEvent> = EventTypeImpl("entercue")

    @JvmField
    val EXITCUE: EventType<ExitCueEvent> = EventTypeImpl("exitcue")

    @JvmField
    val REMOVECUE: EventType<RemoveCueEvent> = EventTypeImpl("removecue")

    @JvmField
    val UPDATECUE: EventType<UpdateCueEvent> = EventTypeImpl("updatecue")

}
