/*
 * Describes one encoding of a media track, with its bit rate and codecs, and dispatches
 * QualityEvents about that encoding to listeners.
 */
package com.valsafen.android.api.player.track.mediatrack.quality

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.track.mediatrack.quality.QualityEvent

/**
 * One encoding of a media track.
 */
interface Quality : EventDispatcher<QualityEvent<*>> {
    val id: String
    val uid: Int
    val name: String?
    /** Bits per second. */
    val bandwidth: Long
    val codecs: String?
}
