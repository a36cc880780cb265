/*
 * Holds the single typed key for quality events, the update event, built by EventTypeImpl.
 */
package com.valsafen.android.api.event.track.mediatrack.quality

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the quality events.
 */
object QualityEventTypes {
    @JvmField
    val UPDATE: EventType<QualityUpdateEvent> = EventTypeImpl("update")

}
