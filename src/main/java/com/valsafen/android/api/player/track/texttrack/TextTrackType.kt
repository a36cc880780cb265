/*
 * Lists the text track formats; Gson reads and writes each constant as the lower-case name in its
 * SerializedName, so WEBVTT appears as webvtt.
 */
package com.valsafen.android.api.player.track.texttrack

import com.google.gson.annotations.SerializedName

/**
 * The format of a text track.
 */
enum class TextTrackType {
    @SerializedName("none") NONE,
    @SerializedName("webvtt") WEBVTT,
    @SerializedName("srt") SRT,
    @SerializedName("ttml") TTML,
    @SerializedName("cea608") CEA608,
    @SerializedName("id3") ID3,
    @SerializedName("emsg") EMSG,
    @SerializedName("timecode") TIMECODE,
    @SerializedName("daterange") DATERANGE,
}
