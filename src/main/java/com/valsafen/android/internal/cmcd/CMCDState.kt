/*
 * Holds one snapshot of CMCD playback state for JSON output, with each Gson @SerializedName
 * mapping a property to its short key. Play state, timestamp and duration are required, while the
 * other fields may stay null. Duration, active tracks, weight, reason and error use
 * vendor-prefixed keys rather than bare short keys.
 */
package com.valsafen.android.internal.cmcd

import com.google.gson.annotations.SerializedName

internal data class CMCDState(
    @SerializedName("sta")
    var playbackState: String,

    @SerializedName("bl")
    var bufferLength: Int? = null,

    @SerializedName("tbl")
    var targetBufferLength: Int? = null,

    @SerializedName("ltc")
    var latency: Int? = null,

    @SerializedName("mtp")
    var bandwidthEstimate: Int? = null,

    @SerializedName("ts")
    var timestamp: Long,

    @SerializedName("com.dolby.optiview-d")
    var duration: Long,

    @SerializedName("com.dolby.optiview-vt")
    var activeVideoTrack: String? = null,

    @SerializedName("com.dolby.optiview-at")
    var activeAudioTrack: String? = null,

    @SerializedName("com.dolby.optiview-w")
    var weight: Int? = null,

    @SerializedName("com.dolby.optiview-r")
    var reason: String? = null,

    @SerializedName("com.dolby.optiview-e")
    var error: String? = null,
)
