/*
 * A live channel event whose reason, a ValsaFenException, is nullable.
 */
package com.valsafen.android.api.event.player.theolive

import com.valsafen.android.api.error.ValsaFenException

interface IntentToFallbackEvent : TheoLiveEvent<IntentToFallbackEvent> {
    val reason: ValsaFenException?
}
