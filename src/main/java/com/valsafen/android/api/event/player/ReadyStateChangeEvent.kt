/*
 * A player event pairing the playback position with a nullable ready state.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.player.ReadyState

interface ReadyStateChangeEvent : PlayerEvent<ReadyStateChangeEvent> {
    val currentTime: Double
    val readyState: ReadyState?
}
