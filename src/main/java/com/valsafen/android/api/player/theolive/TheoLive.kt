package com.valsafen.android.api.player.theolive

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent

/**
 * Represents the THEOlive API of the player.
 */
interface TheoLive : EventDispatcher<TheoLiveEvent<*>> {

    /**
     * Synchronizes playback with the live timeline by adjusting the current time to the most recent
     * live position.
     */
    fun goLive()

    /**
     * Used to perform the token handshake with TheoLive backend.
     */
    var authToken: String?
}
