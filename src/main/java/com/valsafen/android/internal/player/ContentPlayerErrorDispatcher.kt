/*
 * A single method through which an ad integration's error surfaces as an error event of the player
 * itself.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.event.player.ErrorEvent

/**
 * Dispatches an error of a part of the player (an ad integration) as the player's error event.
 */
internal interface ContentPlayerErrorDispatcher {
    fun dispatchErrorEvent(event: ErrorEvent)
}
