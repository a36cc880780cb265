/*
 * Lists media tracks whose qualities all share one quality type Q.
 */
package com.valsafen.android.api.player.track.mediatrack

import com.valsafen.android.api.player.track.TrackList
import com.valsafen.android.api.player.track.mediatrack.quality.Quality

interface MediaTrackList<Q : Quality> : TrackList<MediaTrack<Q>>
