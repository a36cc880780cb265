/*
 * Iterable tracks with index access through length and getItem, dispatching TrackListEvent for any
 * event and track kind.
 */
package com.valsafen.android.api.player.track

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.track.tracklist.TrackListEvent

/**
 * A list of tracks that tells of tracks added, removed and changed.
 */
interface TrackList<T : Track> : Iterable<T>, EventDispatcher<TrackListEvent<*, *>> {
    fun length(): Int
    fun getItem(index: Int): T
}
