package com.valsafen.android.internal.player.track.texttrack.list

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl

/**
 * A text track list that mirrors the tracks and events of [currentContext].
 * When the context is replaced, the tracks of the old context are removed
 * and the tracks of the new context are added.
 */
class ForwardingTextTrackList(
  context: TextTrackListImpl
) : TextTrackListImpl(false) {

  /**
   * Add and remove events are turned into changes on this list so its own events fire; other
   * events are passed through unchanged.
   */
  private val forwardEvents = EventListener<TrackListEvent<*, *>> { event ->
    when (event) {
      is AddTrackEvent -> {
        addTrack(event.track)
      }
      is RemoveTrackEvent -> {
        removeTrack(event.track)
      }
      else -> dispatchEventSync(event)
    }
  }

  var currentContext: TextTrackListImpl = context
    set(newContext) {
      // Re-assigning the same context would otherwise remove and re-add all of its tracks.
      if (newContext === field) return
      val old = field
      // Detach before removing tracks so the old context cannot push further events into this
      // list.
      old.removeAllEventListener(forwardEvents)
      old.forEach {
        removeTrack(it)
      }
      field = newContext
      attachContext(newContext)
    }

  init {
      attachContext(context)
  }

  @Suppress("unused")
  fun destroy() {
    val context = currentContext
    context.removeAllEventListener(forwardEvents)
    context.forEach {
      removeTrack(it)
    }
    removeAllEventListeners()
  }

  fun attachContext(trackList: TextTrackListImpl) {
    // remember which tracks are showing before they are added to this list
    val currentShowing = ArrayList<TextTrack>()
    // Showing modes are captured before addTrack runs, since adding may affect them.
    trackList.forEach {
      if (it.mode == TextTrackMode.SHOWING) currentShowing.add(it)
    }
    // add new tracks to this list
    trackList.forEach {
      addTrack(it)
    }
    // forward future events
    trackList.addAllEventListener(forwardEvents)
    // apply the showing tracks again now that they are in this list
    currentShowing.forEach {
      // Assumes every track of a TextTrackListImpl is a TextTrackImpl; any other type throws
      // ClassCastException.
      it as TextTrackImpl
      it.change()
    }
  }

}
