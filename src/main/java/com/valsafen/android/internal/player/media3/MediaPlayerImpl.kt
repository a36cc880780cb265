package com.valsafen.android.internal.player.media3

import com.valsafen.android.internal.player.timeUpdateInterval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MediaPlayerImpl {
  /**
   * Dispatches time updates and updates the buffered state of the player while the scope is active.
   */
  private val timeUpdateLoop: suspend CoroutineScope.() -> Unit = {
    while (isActive) {
      // The time update is dispatched before the buffered state is refreshed within each tick.
      maybeDispatchTimeUpdate()
      updateBuffered()

      // Suspends between ticks; cancellation of the scope ends the loop here or at the next
      // isActive check.
      delay(timeUpdateInterval)
    }
  }

  inner class TagWatcher {
    val addAnalyticsListenerAction: suspend CoroutineScope.() -> Unit = {
      exoplayer.addAnalyticsListener(listener)
    }

    val removeAnalyticsListenerAction: suspend CoroutineScope.() -> Unit = {
      exoplayer.removeAnalyticsListener(listener)
    }
  }
}
