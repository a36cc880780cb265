/*
 * Holds everything about one playback, with defaults for every field, and a Builder that makes one
 * from sources alone.
 */
package com.valsafen.android.api.source

import com.valsafen.android.api.cmcd.CMCDSourceConfiguration
import com.valsafen.android.api.source.addescription.AdDescription

/**
 * What the player plays: the media resources, in order of preference, with their ads, side-loaded
 * text tracks, poster and settings.
 */
data class SourceDescription @JvmOverloads constructor(
    val sources: List<TypedSource> = emptyList(),
    val ads: List<AdDescription> = emptyList(),
    val textTracks: List<TextTrackDescription> = emptyList(),
    val poster: String? = null,
    val cmcd: CMCDSourceConfiguration? = null,
    val dvr: DvrConfiguration? = null,
    val abr: SourceAbrConfiguration? = null,
) {
    /**
     * Takes sources as varargs, copies them into a list, and builds a description with only those;
     * ads, text tracks, poster and the rest keep their defaults.
     */
    class Builder(vararg sources: TypedSource) {
        private val sources = sources.toList()

        fun build() = SourceDescription(sources)
    }
}
