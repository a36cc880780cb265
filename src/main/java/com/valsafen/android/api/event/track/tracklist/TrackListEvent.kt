/*
 * Base of the track list events; T fixes the track kind, and track is non-null.
 */
package com.valsafen.android.api.event.track.tracklist

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.player.track.Track

/**
 * An event of a track list, about one of its tracks.
 */
interface TrackListEvent<E, T : Track> : Event<E> {
    val track: T
}
