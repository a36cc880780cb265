/*
 * Exposes a date range cue's class, dates and durations, its SCTE-35 commands as raw bytes, and
 * its custom X- attributes, which can be read by key as a string, double or bytes, or all at once
 * as a map.
 */
package com.valsafen.android.api.player.track.texttrack.cue

import java.util.Date

/**
 * A cue of an HLS #EXT-X-DATERANGE tag.
 */
interface DateRangeCue : TextTrackCue {
    val attributeClass: String?
    val startDate: Date
    val endDate: Date?
    val duration: Double?
    val plannedDuration: Double?
    val isEndOnNext: Boolean
    val scte35Cmd: ByteArray?
    val scte35Out: ByteArray?
    val scte35In: ByteArray?
    val customAttributes: CustomAttributes

    /** The X- attributes of the tag. */
    interface CustomAttributes {
        fun getString(key: String): String?
        fun getDouble(key: String): Double?
        fun getBytes(key: String): ByteArray?
        fun asMap(): MutableMap<String, Any>
    }
}
