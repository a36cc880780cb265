/*
 * On each source change, registers the shared first-playing listener unless the flag says it is
 * already registered. The flag prevents duplicate registration, and that listener clears it after
 * reporting one impression.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SourceChangeEvent

internal class SourceChangeListener(private val playerAnalytics: PlayerAnalytics) : EventListener<SourceChangeEvent> {
    override fun handleEvent(event: SourceChangeEvent) {
        if (!playerAnalytics.isListeningToPlayEvent) {
            playerAnalytics.player.addEventListener(PlayerEventTypes.PLAYING, playerAnalytics.trackFirstPlaying)
            playerAnalytics.isListeningToPlayEvent = true
        }
    }
}
