/*
 * A self-typed event: each event interface passes itself as E, so its type matches the key it is
 * listened under.
 */
package com.valsafen.android.api.event

import java.util.Date

/**
 * Something that happened, of a given type, at a given date.
 */
interface Event<E> {
    val type: EventType<E>
    val date: Date
}
