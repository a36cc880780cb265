package com.valsafen.android.internal.hls

import com.valsafen.android.api.player.track.texttrack.cue.DateRangeCue

import java.util.Date

/**
 * HLS `#EXT-X-DATERANGE` tag.
 */
internal class DateRangeTag(
    /** Unique identifier for this date range (ID). */
    val id: String,

    /** Date range class (CLASS). */
    val attributeClass: String?,

    /** Start time of this date range (START-DATE). */
    val startDate: Date,

    /** End time of this date range (END-DATE), if present. */
    val endDate: Date?,

    /** Duration in seconds (DURATION), if present. */
    val duration: Double?,

    /** Planned duration in seconds (PLANNED-DURATION), if present. */
    val plannedDuration: Double?,

    /** True if this date range ends at the start of the next range in the same class (END-ON-NEXT=YES). */
    val endOnNext: Boolean,

    /** SCTE-35 command payload (SCTE35-CMD), or null if absent. */
    val scte35Cmd: ByteArray?,

    /** SCTE-35 "out" payload (SCTE35-OUT), or null if absent. */
    val scte35Out: ByteArray?,

    /** SCTE-35 "in" payload (SCTE35-IN), or null if absent. */
    val scte35In: ByteArray?,

    /** Client-defined attributes (X-*); keys include the "X-" prefix. */
    val customAttributes: DateRangeCue.CustomAttributes,
)
