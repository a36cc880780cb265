/*
 * Runs the default track selection, then redoes the choice for renderers of types 10001 and 10002.
 * For each such renderer, an override from the parameters takes precedence. Without one, the code
 * picks the best supported track flagged as default, ranked by TrackCandidate, unless the audio
 * offload mode is 2. In that case the renderer gets no selection.
 */
package com.valsafen.android.internal.trackselection

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

@OptIn(UnstableApi::class)
internal class PreferredTrackSelector(
    context: Context,
    trackSelectionFactory: ExoTrackSelection.Factory
) : DefaultTrackSelector(context, trackSelectionFactory) {

    public override fun selectAllTracks(
        definitions: Array<ExoTrackSelection.Definition?>,
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
        rendererFormatSupports: Array<Array<IntArray>>,
        rendererMixedMimeTypeAdaptationSupports: IntArray, params: DefaultTrackSelector.Parameters
    ) {
        // The parent fills every renderer's definition first, and the loop below overwrites only
        // the entries for the two handled renderer types, leaving the rest untouched.
        super.selectAllTracks(
            definitions,
            mappedTrackInfo,
            rendererFormatSupports,
            rendererMixedMimeTypeAdaptationSupports,
            params
        )

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
            // only the custom renderer types 10001 and 10002 are handled here
            if (rendererType != 10001 && rendererType != 10002) {
                continue
            }

            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            var trackSelectionOverride: TrackSelectionOverride? = null
            for (group in 0 until trackGroups.length) {
                val trackGroup = trackGroups.get(group)
                val override = params.overrides[trackGroup]
                if (override != null) {
                    // The first override found wins, except that an empty one gives way to a later
                    // non-empty one. For example, group A with an empty override and group B with
                    // [0, 1] yields B.
                    if (trackSelectionOverride == null || (trackSelectionOverride.trackIndices.isEmpty() && !override.trackIndices.isEmpty())) {
                        trackSelectionOverride = override
                    }
                }
            }

            definitions[rendererIndex] =
                if (trackSelectionOverride != null) {
                    // An empty override, or one whose group is not among this renderer's groups,
                    // leaves the renderer with no selection.
                    if (trackSelectionOverride.trackIndices.isEmpty() || trackGroups.indexOf(trackSelectionOverride.mediaTrackGroup) == -1) {
                        null
                    } else {
                        ExoTrackSelection.Definition(
                            trackSelectionOverride.mediaTrackGroup,
                            *trackSelectionOverride.trackIndices.toIntArray()
                                .copyOf(trackSelectionOverride.trackIndices.size)
                        )
                    }
                } else {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    val trackFormatSupport = rendererFormatSupports[rendererIndex]
                    // 2: audio offload required
                    if (params.audioOffloadPreferences.audioOffloadMode != 2) {
                        var definition: ExoTrackSelection.Definition? = null
                        var preferredTrack: TrackCandidate? = null
                        for (trackGroupIndex in 0 until rendererTrackGroups.length) {
                            val trackGroup = rendererTrackGroups.get(trackGroupIndex)
                            val groupTrackSupport = trackFormatSupport[trackGroupIndex]
                            for (trackIndex in 0 until trackGroup.length) {
                                // Candidates may be formats that exceed renderer capabilities when
                                // the parameters allow it, and TrackCandidate ranks those below
                                // fully supported ones.
                                if (RendererCapabilities.isFormatSupported(groupTrackSupport[trackIndex], params.exceedRendererCapabilitiesIfNecessary)) {
                                    val format = trackGroup.getFormat(trackIndex)
                                    val support = groupTrackSupport[trackIndex]

                                    val track = TrackCandidate(
                                        format = format,
                                        trackFormatSupport = support
                                    )

                                    // Only default-flagged tracks are considered, so a renderer
                                    // with none gets a null definition. The strict comparison
                                    // keeps the earliest of equally ranked tracks.
                                    if (track.isDefault && (preferredTrack == null || track.compareTo(preferredTrack) > 0)) {
                                        definition = ExoTrackSelection.Definition(trackGroup, trackIndex)
                                        preferredTrack = track
                                    }
                                }
                            }
                        }
                        definition
                    } else {
                        null
                    }
                }

        }
    }

    /**
     * Ranks a track by whether it is within renderer capabilities without exceeding them, then by
     * its default selection flag.
     */
    class TrackCandidate(
        format: Format,
        trackFormatSupport: Int
    ) : Comparable<TrackCandidate> {

        @JvmField
        val isDefault: Boolean = (format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0
        @JvmField
        val isWithinRendererCapabilities: Boolean =
            RendererCapabilities.isFormatSupported(trackFormatSupport, false)

        override fun compareTo(other: TrackCandidate): Int {
            // Booleans order false before true, so being within capabilities outweighs being
            // default. For example, a capable non-default track beats an incapable default one,
            // and a larger result means a better candidate.
            return compareValuesBy(this, other,
                { it.isWithinRendererCapabilities }, // higher values are better
                { it.isDefault }, // higher values are better
            )
        }
    }
}
