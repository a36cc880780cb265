/*
 * Typed EventType keys for the audio track events, each built by EventTypeImpl from a lowercase
 * name and exposed to Java as a static field.
 */
package com.valsafen.android.api.event.track.mediatrack.audio

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the audio track events.
 */
object AudioTrackEventTypes {
    @JvmField
    val ACTIVEQUALITYCHANGEDEVENT: EventType<ActiveQualityChangedEvent> = EventTypeImpl("activequalitychanged")

    @JvmField
    val CHANGE: EventType<ChangeEvent> = EventTypeImpl("change")

    @JvmField
    val TARGETQUALITYCHANGEDEVENT: EventType<TargetQualityChangedEvent> = EventTypeImpl("targetqualitychanged")

}
