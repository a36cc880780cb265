/*
 * Lists the source types; Gson writes and reads each constant as the string in its SerializedName,
 * and the same string is kept in mimeType for code that needs it directly.
 */
package com.valsafen.android.api.source

import com.google.gson.annotations.SerializedName

/**
 * The type of a source, written to and read from JSON as its mime type.
 */
enum class SourceType(val mimeType: String) {
    @SerializedName("audio/aac") AAC("audio/aac"),
    @SerializedName("application/dash+xml") DASH("application/dash+xml"),
    @SerializedName("application/vnd.theo.hesp+json") HESP("application/vnd.theo.hesp+json"),
    /**
     * HLS and HLSX differ only in their string; both are mime types used for HLS playlists.
     */
    @SerializedName("application/x-mpegurl") HLS("application/x-mpegurl"),
    @SerializedName("application/vnd.apple.mpegurl") HLSX("application/vnd.apple.mpegurl"),
    @SerializedName("audio/mp4") M4A("audio/mp4"),
    /**
     * Not every value is a real mime type: millicast and theolive are plain names, written to JSON
     * all the same.
     */
    @SerializedName("millicast") MILLICAST("millicast"),
    @SerializedName("video/x-matroska") MKV("video/x-matroska"),
    @SerializedName("audio/mpeg") MP3("audio/mpeg"),
    @SerializedName("video/mp4") MP4("video/mp4"),
    @SerializedName("theolive") THEOLIVE("theolive"),
    @SerializedName("audio/wav") WAV("audio/wav"),
}
