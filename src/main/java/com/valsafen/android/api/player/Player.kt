package com.valsafen.android.api.player

import com.valsafen.android.api.player.track.texttrack.TextTrackList

/**
 * A player of the SDK.
 */
interface Player {
    val textTracks: TextTrackList
}
