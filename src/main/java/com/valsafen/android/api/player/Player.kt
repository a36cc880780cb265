package com.valsafen.android.api.player

import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.player.track.texttrack.TextTrackList

/**
 * A player of the SDK.
 */
interface Player {
    val textTracks: TextTrackList

    /** The ads of the player's sources; PlayerImpl gives them (a player made for subtitles alone has none). */
    val ads: Ads
        get() = throw UnsupportedOperationException("this player has no ads")

    /** The playback position in seconds; PlayerImpl gives it. */
    val currentTime: Double
        get() = throw UnsupportedOperationException("this player has no playback position")
}
