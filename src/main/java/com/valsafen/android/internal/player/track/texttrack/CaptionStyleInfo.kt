/*
 * A read-only set of caption style values: edge type, four colors and a font size as Ints, a font,
 * and margins, each of them nullable.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle

internal interface CaptionStyleInfo {
    val edgeType: TextTrackStyle.EdgeType?
    val fontColor: Int?
    val backgroundColor: Int?
    val windowColor: Int?
    val edgeColor: Int?
    val fontSize: Int?
    val font: FontSpec?
    val margins: TextTrackMargins?
}
