/*
 * Not a data class, so two instances with the same name are different types.
 */
package com.valsafen.android.internal.event

import com.valsafen.android.api.event.EventType

/**
 * An event type known by its name, which is also its string form.
 */
internal class EventTypeImpl<E>(private val name: String) : EventType<E> {
    override fun toString(): String = name
}
