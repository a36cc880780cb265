/*
 * Holds the two keys a Chromecast accepts listeners under. Its ErrorEvent is the Chromecast one,
 * not the player's.
 */
package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the Chromecast events.
 */
object ChromecastEventTypes {
    @JvmField
    val STATECHANGE: EventType<StateChangeEvent> = EventTypeImpl("statechange")

    @JvmField
    val ERROR: EventType<ErrorEvent> = EventTypeImpl("error")
}
