/*
 * A player event with nullable error text, a retry count and the segment's start time.
 */
package com.valsafen.android.api.event.player

interface SegmentNotFoundEvent : PlayerEvent<SegmentNotFoundEvent> {
    val error: String?
    val retryCount: Int
    val segmentStartTime: Double
}
