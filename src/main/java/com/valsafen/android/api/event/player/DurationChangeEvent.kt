/*
 * Player event carrying the new duration, which may be null.
 */
package com.valsafen.android.api.event.player

interface DurationChangeEvent : PlayerEvent<DurationChangeEvent> {
    /** The new duration, in seconds. */
    val duration: Double?
}
