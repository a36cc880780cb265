/*
 * An immutable record of one caption style that can be compared by value. A null field means that
 * setting is unset, and margins are always present.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle

internal data class TextTrackStyleSnapshot(
    val fontColor: Int?,
    val backgroundColor: Int?,
    val windowColor: Int?,
    val edgeColor: Int?,
    val edgeType: TextTrackStyle.EdgeType?,
    val font: FontSpec?,
    val fontSize: Int?,
    val margins: TextTrackMargins,
) {
    companion object {
        /**
         * A snapshot with every setting unset. Used as the receiver of combineWithFallback, it
         * takes all of the fallback's values except margins, which stay at the default.
         */
        val EMPTY = TextTrackStyleSnapshot(
            fontColor = null,
            backgroundColor = null,
            windowColor = null,
            edgeColor = null,
            edgeType = null,
            font = null,
            fontSize = null,
            margins = TextTrackMargins(),
        )
    }
}
