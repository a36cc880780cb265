/*
 * Reports each player error to the analytics reporter, with the error message as the code (empty
 * if null) and the current time times 1000, truncated, so 2.5 becomes 2500.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.ErrorEvent

internal class ErrorListener(private val playerAnalytics: PlayerAnalytics) : EventListener<ErrorEvent> {
    override fun handleEvent(event: ErrorEvent) {
        val player = playerAnalytics.player
        val reporter = playerAnalytics.reporter
        val time = player.currentTime
        val code = event.errorObject.message ?: ""
        reporter.reportError(code, (time * 1E3).toLong(), null)
    }
}
