/*
 * Converts the public text track edge type into the number that CaptionStyleCompat uses. It also
 * keeps CaptionStyleCompat's default style, which is read once when the file is loaded.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle
import com.valsafen.android.internal.subtitles.ui.CaptionStyleCompat

private const val DEFAULT_SIZE_FRACTION_OF_HEIGHT = 100
private const val MAXIMAL_SIZE_FRACTION_OF_HEIGHT = 300
private const val MINIMAL_SIZE_FRACTION_OF_HEIGHT = 50

internal val DEFAULT_STYLE = CaptionStyleCompat.getDefault()

// Maps an API edge type to the numeric edge type value used by CaptionStyleCompat
internal fun getEdgeTypeValue(type: TextTrackStyle.EdgeType?): Int = when (type) {
    // A null type falls through to the else branch and gets 0, the same value as EDGE_TYPE_NONE.
    TextTrackStyle.EdgeType.EDGE_TYPE_NONE -> 0
    TextTrackStyle.EdgeType.EDGE_TYPE_DEPRESSED -> 4
    TextTrackStyle.EdgeType.EDGE_TYPE_OUTLINE -> 1
    TextTrackStyle.EdgeType.EDGE_TYPE_RAISED -> 3
    TextTrackStyle.EdgeType.EDGE_TYPE_DROP_SHADOW -> 2
    else -> 0
}
