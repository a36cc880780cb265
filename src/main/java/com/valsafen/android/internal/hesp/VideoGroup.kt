/*
 * Decoded from the manifest, with null defaults for the optional fields. parent and each quality's
 * track are @Transient body properties, so serialization and data-class equality and hashing
 * ignore them. ManifestParser fills them after decoding.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A video switching set of a [Presentation]: its qualities (JSON key "tracks") and the CEA-608
 * captions they carry.
 */
@Serializable
data class VideoGroup(
    val id: String? = null,
    override val label: String? = null,
    @SerialName("tracks") override val qualities: List<VideoQuality>,
    override val baseUrl: String? = null,
    val captions: List<Caption>? = null,
    val protection: ContentProtection? = null,
    override val continuationPattern: String,
    override val initializationPattern: String,
) : Track {
    @Transient
    override lateinit var parent: Presentation
}

/**
 * A video quality of a [VideoGroup].
 */
@Serializable
data class VideoQuality(
    override val id: String,
    override val codecs: String,
    override val bandwidth: Int,
    val frameRate: ScaledValue,
    val resolution: Resolution,
    val averageBandwidth: Long? = null,
) : Quality {
    @Transient
    override lateinit var track: Track
}
