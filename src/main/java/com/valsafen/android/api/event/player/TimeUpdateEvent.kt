/*
 * A player event pairing the playback position with a nullable program date and time.
 */
package com.valsafen.android.api.event.player

import java.util.Date

interface TimeUpdateEvent : PlayerEvent<TimeUpdateEvent> {
    val currentTime: Double
    val currentProgramDateTime: Date?
}
