/*
 * A generic listener registry. The `in T` bound lets one listener written for a supertype serve
 * many event types.
 */
package com.valsafen.android.api.event

/**
 * Delivers each event to the listeners added for its type.
 */
interface EventDispatcher<E : Event<*>> {
    fun <T : E> addEventListener(eventType: EventType<T>, eventListener: EventListener<in T>)

    fun <T : E> removeEventListener(eventType: EventType<T>, eventListener: EventListener<in T>)
}
