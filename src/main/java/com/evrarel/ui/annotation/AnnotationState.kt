package com.evrarel.ui.annotation

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/**
 * Compose-backed state shared by the drawing and export paths; changes to these lists cause
 * recomposition.
 */
class AnnotationState {
    val strokes = mutableStateListOf<PenStroke>()
    val rects = mutableStateListOf<RectRecord>()
    val arrows = mutableStateListOf<ArrowMarkRecord>()

    val tool = mutableStateOf(AnnotationTool.Pen)

    // First palette color as an unsigned ARGB value with full alpha
    val color = mutableStateOf((AnnotationPalette.colors[0].toLong() and 0xffffffffL) or 0xff000000L)
    /**
     * The default width is the second palette entry, so strokeWidths must hold at least two
     * values.
     */
    val strokeWidth = mutableStateOf(AnnotationPalette.strokeWidths[1])
}
