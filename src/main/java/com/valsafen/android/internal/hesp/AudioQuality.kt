/*
 * track is left out of serialization and of data-class equality; ManifestParser sets it, and
 * reading it before then throws.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * An audio quality of an [AudioTrack] in the manifest.
 */
@Serializable
data class AudioQuality(
    override val id: String,
    override val codecs: String,
    val sampleRate: Int,
    override val bandwidth: Int,
) : Quality {
    @Transient
    override lateinit var track: Track
}
