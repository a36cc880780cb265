package com.valsafen.android.internal.event

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

private const val TAG = "EventDispatcher"

/**
 * Returns a flow of the events of the given types.
 */
fun <E : Event<*>> EventDispatcher<in E>.eventFlow(vararg eventType: EventType<E>) = eventFlow(
    eventType.toSet()
)

/**
 * Suspends until the next event of one of the given types is dispatched.
 */
suspend fun <E : Event<*>> EventDispatcher<in E>.nextEvent(vararg eventType: EventType<E>): E {
    return eventFlow(*eventType).first()
}

/**
 * Suspends until the next event of one of the given types that matches the predicate is dispatched.
 */
suspend fun <E : Event<*>> EventDispatcher<in E>.nextEventIf(vararg eventType: EventType<E>, predicate: (E) -> Boolean): E {
    return eventFlow(*eventType).first(predicate)
}

fun <E : Event<*>> EventDispatcher<in E>.eventFlow(
    eventTypes: Set<EventType<out E>>
): Flow<E> = callbackFlow<E> {
    // One listener instance is shared by every type, so removal must pass the same instance for
    // each type.
    val listener = EventListener<E> { sendEvent(it) }
    eventTypes.forEach { eventType ->
        addEventListener(eventType, listener)
    }
    // Runs when the collector cancels or completes, such as first() returning, so listeners do not
    // leak after the flow ends.
    awaitClose {
        removeListeners(eventTypes, listener)
    }
}

private fun <E : Event<*>> ProducerScope<E>.sendEvent(event: E) {
    // Blocks the dispatching thread while the channel buffer is full; fails without throwing if
    // the channel is closed.
    val result = trySendBlocking(event)
    // A closed or cancelled flow simply drops the event.
    if (result.isFailure) {
        // The failure cause is read but not reported.
        result.exceptionOrNull()
    }
}

private fun <E : Event<*>> EventDispatcher<in E>.removeListeners(
    eventTypes: Set<EventType<out E>>,
    listener: EventListener<E>
) = eventTypes.forEach { eventType ->
    removeEventListener(eventType, listener)
}
