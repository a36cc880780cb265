/*
 * Routes each event to the listeners registered for its type and then to listeners that receive
 * every event. dispatchEvent posts delivery to a Handler on the given looper, the main looper by
 * default, so listeners run on that thread. dispatchEventSync delivers at once on the caller's
 * thread instead.
 */
package com.valsafen.android.internal.event

import android.os.Handler
import android.os.Looper
import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class DefaultEventDispatcher<E: Event<*>>(
    looper: Looper = Looper.getMainLooper()
) : EventDispatcherWithAll<E> {

    /**
     * Listeners subscribed per event type.
     */
    private val eventMap = ConcurrentHashMap<EventType<*>, CopyOnWriteArrayList<EventListener<*>>>()
    /**
     * These listeners get every event whatever its type, and they run after the type-specific
     * listeners.
     */
    private val allEventListeners = CopyOnWriteArrayList<EventListener<*>>()
    private val handler = Handler(looper)

    override fun addAllEventListener(eventListener: EventListener<in E>) {
        allEventListeners.add(eventListener)
    }

    override fun <T : E> addEventListener(eventType: EventType<T>, eventListener: EventListener<in T>) {
        val listeners = eventMap.getOrPut(eventType) {
            CopyOnWriteArrayList<EventListener<*>>()
        }
        // Adding the same listener twice stores it twice, so it is called twice for each event.
        listeners.add(eventListener)
    }

    override fun removeAllEventListener(eventListener: EventListener<in E>) {
        allEventListeners.remove(eventListener)
    }

    override fun <T : E> removeEventListener(eventType: EventType<T>, eventListener: EventListener<in T>) {
        eventMap[eventType]?.remove(eventListener)
    }

    override fun dispatchEvent(event: E) {
        handler.post {
            dispatchEventSync(event)
        }
    }

    fun dispatchEventSync(event: E) {
        // The copy-on-write lists let a listener add or remove listeners while this loop runs; the
        // loop still sees the list as it was when iteration began.
        eventMap[event.type]?.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as EventListener<E>).handleEvent(event)
        }
        allEventListeners.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as EventListener<E>).handleEvent(event)
        }
    }

    fun removeAllEventListeners() {
        eventMap.clear()
        allEventListeners.clear()
    }
}
