/*
 * A single-method listener, so lambdas can be registered directly.
 */
package com.valsafen.android.api.event

/**
 * Receives the events it was added for.
 */
fun interface EventListener<E> {
    fun handleEvent(event: E)
}
