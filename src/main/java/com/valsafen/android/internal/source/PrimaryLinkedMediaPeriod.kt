/*
 * Wraps a merged period and answers getStreamKeys by moving each selection onto the matching track
 * group of the primary period, then asking that period for the keys.
 */
package com.valsafen.android.internal.source

import androidx.annotation.OptIn
import androidx.media3.common.StreamKey
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

@OptIn(UnstableApi::class)
internal class PrimaryLinkedMediaPeriod(
    mediaPeriod: MediaPeriod,
    private val primaryPeriod: MediaPeriod,
) :
    MediaPeriodWrapper(mediaPeriod) {

    override fun getStreamKeys(trackSelections: List<ExoTrackSelection>): List<StreamKey> {
        val trackGroups = mediaPeriod.trackGroups
        val primaryTrackGroups = primaryPeriod.trackGroups
        val groupedTrackSelections =
            trackSelections.mapNotNull {
                val index = trackGroups.indexOf(it.trackGroup)
                // A selection is kept only if its group's index in the merged period is below the
                // primary's group count; indexOf gives a negative value for an unknown group.
                // Example: with a primary of 2 groups in a merged period of 3, index 1 maps to
                // primary group 1 and index 2 is dropped.
                if ((0 <= index) && (index < primaryTrackGroups.length)) {
                    GroupedTrackSelection(it, primaryTrackGroups[index])
                } else {
                    null
                }
            }
        // If nothing maps, the primary period is not asked at all.
        if (groupedTrackSelections.isEmpty()) {
            return emptyList()
        } else {
            return primaryPeriod.getStreamKeys(groupedTrackSelections)
        }
    }
}
