package com.valsafen.android.internal.player.media3

import android.os.Bundle
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.util.gson.GsonProvider

/**
 * A custom payload set on the media item's metadata extras that contains additional source information. More
 * specifically the [TypedSource] and any text tracks that also need to be played.
 */
class SourcePayload(public val typedSource: TypedSource, public val textTracks: List<TextTrackDescription>) {

    /**
     * Each text track is stored as its own JSON string, so the list order is kept. fromBundle
     * reads the same two keys back.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("typedSource", GsonProvider.toJson(typedSource))
        val textTracksArray = ArrayList<String>().apply {
            textTracks.forEach { add(GsonProvider.toJson(it)) }
        }
        bundle.putStringArrayList("textTracks", textTracksArray)

        return bundle
    }

    companion object {
        /**
         * Both keys are required. A bundle not made by toBundle makes checkNotNull throw. An empty
         * text track list is valid and gives an empty list.
         */
        fun fromBundle(bundle: Bundle): SourcePayload {
            val typedSource = checkNotNull(bundle.getString("typedSource"))
                .let { GsonProvider.fromJson(it, TypedSource::class.java) }
            val textTracks = checkNotNull(bundle.getStringArrayList("textTracks"))
                .map { GsonProvider.fromJson(it, TextTrackDescription::class.java) }

            return SourcePayload(typedSource, textTracks)
        }
    }

}
