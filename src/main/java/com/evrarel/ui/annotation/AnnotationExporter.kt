/*
 * Produces the annotated screenshot. It copies the source into a mutable ARGB_8888 bitmap, turns
 * the records into DrawCommandExecutor's inputs and replays them onto the copy, while blur pixels
 * come from the untouched source.
 */
package com.evrarel.ui.annotation

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import com.evrarel.ui.DrawCommandExecutor

/** Renders the marks onto a copy of a screenshot, as the annotator's Done does. */
object AnnotationExporter {
    fun export(
        src: Bitmap,
        penStrokes: List<PenStroke>,
        blurRegions: List<RectRecord>,
        arrowMarks: List<ArrowMarkRecord>,
    ): Bitmap {
        val base = src.copy(Bitmap.Config.ARGB_8888, true)
        // toInt truncates blur edges, so 10.9 becomes 10. Strokes are snapshotted so their point
        // lists cannot change mid-draw.
        DrawCommandExecutor.replay(
            canvas = Canvas(base.asImageBitmap()),
            source = src.asImageBitmap(),
            strokes = penStrokes.map { it.snapshot() },
            blurRects = blurRegions.map { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) },
            arrows = arrowMarks.map { ArrowMark(it.sx, it.sy, it.ex, it.ey, it.color.toInt(), it.thickness) },
        )
        return base
    }
}
