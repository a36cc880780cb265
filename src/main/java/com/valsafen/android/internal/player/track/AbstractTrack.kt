package com.valsafen.android.internal.player.track

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.Track
import com.valsafen.android.internal.event.DefaultEventDispatcher

/**
 * Base class for tracks, holding the common track properties and dispatching track events.
 */
abstract class AbstractTrack(
  override val id: String?,
  override val uid: Int,
  override val label: String?,
  override val language: String?,
  override val kind: String?
) : DefaultEventDispatcher<TrackEvent<*>>(), Track
