/*
 * Common shape of audio tracks and video groups, which lets Quality build URLs from either; parent
 * is set after decoding.
 */
package com.valsafen.android.internal.hesp

/**
 * A switching set of a [Presentation] (an audio track or a video group): its qualities and the
 * patterns of their initialization and continuation requests.
 */
interface Track {
    val label: String?
    val qualities: List<Quality>
    val baseUrl: String?
    val continuationPattern: String
    val initializationPattern: String
    var parent: Presentation
}
