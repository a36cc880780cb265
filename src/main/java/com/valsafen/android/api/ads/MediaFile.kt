/*
 * Read-only description of one playable file of a linear ad.
 */
package com.valsafen.android.api.ads

/**
 * A media file of a linear ad.
 */
interface MediaFile {
    val resourceURI: String
    val type: String
    val delivery: String
    val width: Int
    val height: Int
}
