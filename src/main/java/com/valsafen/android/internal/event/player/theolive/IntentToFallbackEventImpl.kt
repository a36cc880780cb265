/*
 * Event built on TheoLiveEventBase that signals a fallback is about to happen, with an optional
 * ValsaFenException as its reason; it is typed INTENTTOFALLBACK and timestamped at construction.
 */
package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.theolive.IntentToFallbackEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import java.util.Date

internal class IntentToFallbackEventImpl(
    override val reason: ValsaFenException?
) : TheoLiveEventBase<IntentToFallbackEvent>(
    type = TheoLiveEventTypes.INTENTTOFALLBACK,
    date = Date()
), IntentToFallbackEvent
