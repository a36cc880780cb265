/*
 * Models one audio track decoded with kotlinx.serialization; its qualities come from the JSON
 * field "tracks", and its parent presentation is set after decoding.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AudioTrack(
    val id: String,
    val language: String,
    override val label: String? = null,
    @SerialName("tracks") override val qualities: List<AudioQuality>,
    override val baseUrl: String? = null,
    val channels: Int? = null,
    val protection: ContentProtection? = null,
    override val continuationPattern: String,
    override val initializationPattern: String,
) : Track {

    /**
     * Skipped by serialization, so it must be assigned before the first read, or the read throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    override lateinit var parent: Presentation

}
