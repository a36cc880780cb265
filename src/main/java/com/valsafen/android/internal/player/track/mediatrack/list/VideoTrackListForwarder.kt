/*
 * Presents the current VideoMediaTrackList as one stable list. It copies that list's tracks into
 * itself and subscribes to its events so that later additions and removals follow. Add and remove
 * events become addTrack and removeTrack calls on the forwarder, and all other list events are
 * re-dispatched unchanged to the forwarder's listeners. Replacing currentContext unsubscribes and
 * clears the old list before attaching the new one, and destroy releases the current one.
 */
package com.valsafen.android.internal.player.track.mediatrack.list

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.mediatrack.video.list.AddTrackEvent
import com.valsafen.android.api.event.track.mediatrack.video.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.mediatrack.video.list.VideoTrackListEventTypes
import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.event.track.mediatrack.video.list.VideoListTrackListChangeEvent
import java.util.ArrayList
import java.util.Date

class VideoTrackListForwarder(context: VideoMediaTrackList) : VideoMediaTrackList(false) {

  /**
   * Reassigning the same instance returns at once. For a new list, the old subscription ends
   * before its tracks are removed, so nothing it sends during the swap is forwarded.
   */
  var currentContext: VideoMediaTrackList = context
    set(value) {
      if (value === field) {
        return;
      }
      // release old context
      field.removeAllEventListener(forwardEvents)
      // remove tracks of old context
      for (track in field) {
        removeTrack(track)
      }
      field = value
      // attach new context
      attachContext(value)
    }
  /**
   * One stored instance is needed so removeAllEventListener gets the same object that
   * addAllEventListener received. Property initializers and init blocks run in source order, so
   * this field must be set before the init block below uses it.
   */
  private val forwardEvents: EventListener<TrackListEvent<*, *>> =
    EventListener{ handleForwardedEvent(this, it) }


  init {
    attachContext(context)
  }

  fun destroy() {
    currentContext.run {
      removeAllEventListener(forwardEvents);
      // remove tracks of context
      for (track in this) {
        this@VideoTrackListForwarder.removeTrack(track)
      }
    }
    // Drops the listeners attached to the forwarder itself. The reference to the last context
    // remains in currentContext.
    removeAllEventListeners();
  }

  fun attachContext(context: VideoMediaTrackList) {
    // The enabled tracks are recorded before anything is added, and their change events go out
    // only after subscribing. A context with tracks x and y (y enabled) leaves the forwarder with
    // x and y and sends a single TRACKLISTCHANGE for y.
    val active: MutableList<MediaTrack<VideoQuality>> = ArrayList<MediaTrack<VideoQuality>>()
    // remember tracks that are already enabled
    for (track in context) {
      if (track.isEnabled) {
        active.add(track)
      }
    }
    // add tracks of new context
    for (track in context) {
      addTrack(track)
    }

    // forward events from new context
    context.addAllEventListener(forwardEvents)

    // trigger listchange events for active tracks in new context
    for (track in active) {
      dispatchEventSync(
        VideoListTrackListChangeEvent(
          VideoTrackListEventTypes.TRACKLISTCHANGE,
          Date(), track
        )
      )
    }
  }

  companion object {
    @JvmStatic
    fun handleForwardedEvent(
      forwarder: VideoTrackListForwarder,
      event: TrackListEvent<*, *>
    ) {
      // Add and remove events are applied to the forwarder's own list; anything else is forwarded
      // unchanged to its listeners.
      if (event is AddTrackEvent) {
        forwarder.addTrack(event.track)
      } else if (event is RemoveTrackEvent) {
        forwarder.removeTrack(event.track)
      } else {
        forwarder.dispatchEventSync(event)
      }
    }
  }
}
