/*
 * A track list whose items are text tracks.
 */
package com.valsafen.android.api.player.track.texttrack

import com.valsafen.android.api.player.track.TrackList

interface TextTrackList : TrackList<TextTrack>
