package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdsEventTypes
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.PlayingEvent
import com.valsafen.android.api.player.Player

/**
 * Store flag to keep track of whether we listen to play event.
 *
 * Add event listeners to the player:
 * 1. On each 'sourcechange' it listens to the first 'playing' event and reports a new impression if triggered;
 * 2. It listens to 'error' event, and reports whenever it fires.
 *
 * Also adds an eventListener which interacts with the `Ads` module:
 * it listens to the event of when a 'THEOads' Ad begins, and reports whenever it fires.
 */
internal class PlayerAnalytics(internal val player: Player, internal val reporter: AnalyticsReporter) {

    internal var isListeningToPlayEvent = false

    /**
     * To track first playing event of multiple same sources, we track when a new source is added to
     * the player and remove the eventListener after the first play.
     */
    internal val trackFirstPlaying = object : EventListener<PlayingEvent> {
        override fun handleEvent(event: PlayingEvent) {
            // Only the first entry of the current source is reported; with no source, the src is
            // empty and the type null.
            val p = player.source?.sources?.firstOrNull()
            reporter.reportNewImpression(source = p?.src ?: "", sourceType = p?.type, callback = null)
            // Removing itself makes the impression fire once per source change, not on every
            // resume after a pause.
            player.removeEventListener(PlayerEventTypes.PLAYING, this)
            isListeningToPlayEvent = false
        }
    }

    /**
     * Listeners are registered in the constructor and are never removed here, so they live as long
     * as the player.
     */
    init {
        player.addEventListener(PlayerEventTypes.ERROR, ErrorListener(this))
        player.addEventListener(PlayerEventTypes.SOURCECHANGE, SourceChangeListener(this))
        player.ads.addEventListener(AdsEventTypes.AD_BEGIN, AdBeginListener(this))
    }
}
