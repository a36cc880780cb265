/*
 * A track is also an event dispatcher for TrackEvent subtypes; id, label, language and kind are
 * nullable, while uid is a non-null Int.
 */
package com.valsafen.android.api.player.track

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.track.TrackEvent

/**
 * A track of the media.
 */
interface Track : EventDispatcher<TrackEvent<*>> {
    val id: String?
    /** Unique within the player. */
    val uid: Int
    val label: String?
    val language: String?
    val kind: String?
}
