/*
 * Logs thumbnail parsing failures raised in coroutines and marks the owning adapter's thumbnail
 * track as failed. Cue loading errors then show up through the track's ready state instead of
 * crashing the app.
 */
package com.valsafen.android.internal.track

import android.util.Log
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.internal.util.Logger2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ThumbnailErrorHandler(
  key: CoroutineExceptionHandler.Key,
  private val adapter: ThumbnailTrackAdapter
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    if (Logger2.isTagEnabled("THEO_Media3")) {
      val message = "Error while parsing thumbnails: $exception"
      Log.e("THEO_Media3", message, exception)
      Logger2.dispatchLog(Log.ERROR, "THEO_Media3", message)
    }
    // This runs whether or not the log tag is enabled.
    adapter.track.readyState = TextTrackReadyState.ERROR
  }
}
