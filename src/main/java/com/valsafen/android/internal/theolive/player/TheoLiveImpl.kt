/*
 * Exposes live-playback controls by forwarding them to a TheoLiveIntegration: goLive goes to its
 * hespApi, authToken reads and writes through to it, and every event the integration emits is
 * dispatched again to this object's own listeners.
 */
package com.valsafen.android.internal.theolive.player

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.api.player.theolive.TheoLive
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.player.TheoLiveIntegration

internal class TheoLiveImpl(
    private val theoLive: TheoLiveIntegration
) : DefaultEventDispatcher<TheoLiveEvent<*>>(), TheoLive {
    override fun goLive() {
        theoLive.hespApi.goLive()
    }

    init {
        // The listener is registered once, at construction, and each event is cast to
        // TheoLiveEvent before dispatch.
        theoLive.events.addAllEventListener(object : EventListener<Event<*>> {
            override fun handleEvent(event: Event<*>) {
                @Suppress("UNCHECKED_CAST")
                dispatchEvent(event as TheoLiveEvent<*>)
            }
        })
    }

    override var authToken: String?
        get() = theoLive.authToken
        set(value) {
            theoLive.authToken = value
        }
}
