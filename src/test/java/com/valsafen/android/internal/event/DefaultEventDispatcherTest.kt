/*
 * Checks that the dispatcher hands each dispatched event to the listeners registered for its type
 * and to all-event listeners, and stops once a listener is removed. Delivery is posted to the main
 * looper, so each test dispatches first and then calls deliver to run the queued work before it
 * checks the labels. The shared received list records which listener fired and in what order.
 */
package com.valsafen.android.internal.event

import android.os.Looper
import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdsEventTypes
import com.valsafen.android.api.event.cache.tasklist.CachingTaskListEventTypes
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.texttrackcue.TextTrackCueEventTypes
import com.valsafen.android.internal.event.ads.AdBeginEventImpl
import com.valsafen.android.internal.event.cache.tasklist.AddTaskEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.track.mediatrack.audio.AudioChangeEvent
import com.valsafen.android.internal.event.track.texttrack.texttrackcue.EnterEventImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DefaultEventDispatcherTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * dispatcher and no listeners.
     */
    private val dispatcher = DefaultEventDispatcher<Event<*>>()
    private val received = mutableListOf<String>()
    /**
     * Each listener appends its label and the event's type string, so one list shows both who was
     * called and the order. For example, the player listener given a PlayEventImpl adds
     * "player:play".
     */
    private fun record(label: String) = EventListener<Event<*>> { received += "$label:${it.type}" }

    /**
     * Runs everything queued on Robolectric's main looper; until this is called, no listener has
     * been invoked.
     */
    private fun deliver() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun deliversEachEventTypeToItsListenersUntilRemoved() {
        val play = record("player")
        val track = record("track")
        val ad = record("ad")
        val cache = record("cache")
        dispatcher.addEventListener(PlayerEventTypes.PLAY, play)
        dispatcher.addEventListener(AudioTrackEventTypes.CHANGE, track)
        dispatcher.addEventListener(AdsEventTypes.AD_BEGIN, ad)
        dispatcher.addEventListener(CachingTaskListEventTypes.ADD_TASK, cache)
        // The pause event has no registered listener, so these five events should produce only
        // four entries.
        val events = listOf(
            PlayEventImpl(Date(), 1.0), PauseEventImpl(Date(), 2.0), AudioChangeEvent(Date(), null),
            AdBeginEventImpl(Date(), null), AddTaskEventImpl(Date(), null)
        )

        events.forEach { dispatcher.dispatchEvent(it) }
        deliver()
        // The expected order follows the dispatch order of the events.
        assertEquals(listOf("player:play", "track:change", "ad:adbegin", "cache:addtask"), received)

        // Removing from a type the listener was never added to changes nothing.
        dispatcher.removeEventListener(PlayerEventTypes.PAUSE, play)
        dispatcher.removeEventListener(PlayerEventTypes.PLAY, play)
        dispatcher.removeEventListener(AudioTrackEventTypes.CHANGE, track)
        dispatcher.removeEventListener(AdsEventTypes.AD_BEGIN, ad)
        received.clear()
        // The same five events are sent again, and now only the cache listener is still
        // registered.
        events.forEach { dispatcher.dispatchEvent(it) }
        deliver()
        assertEquals(listOf("cache:addtask"), received)
    }

    @Test
    fun deliveryIsPostedAndTypedListenersComeFirst() {
        // This listener is registered before the dispatch, and the typed one is registered after
        // it.
        dispatcher.addAllEventListener(record("all"))
        dispatcher.dispatchEvent(EnterEventImpl(TextTrackCueEventTypes.ENTER, Date(), null))
        // A listener added before the posted delivery runs still receives the event.
        dispatcher.addEventListener(TextTrackCueEventTypes.ENTER, record("typed"))
        assertTrue(received.isEmpty())
        deliver()
        // The typed listener runs first even though it was added last. It receives the event
        // because the listeners are looked up when the posted delivery runs, not when
        // dispatchEvent is called.
        assertEquals(listOf("typed:enter", "all:enter"), received)
    }
}
