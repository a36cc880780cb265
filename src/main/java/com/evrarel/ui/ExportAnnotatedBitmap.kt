/*
 * Draws the pen strokes, blur rectangles and arrow marks onto the captured screenshot bitmap by
 * passing them to the annotation exporter, and returns the resulting bitmap.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.ui.annotation.AnnotationExporter
import com.evrarel.ui.annotation.ArrowMarkRecord
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord

object ExportAnnotatedBitmap {
    operator fun invoke(
        captureResult: ScreenshotCapture.CaptureResult,
        strokes: List<PenStroke>,
        rects: List<RectRecord>,
        arrows: List<ArrowMarkRecord>,
    ): Bitmap = AnnotationExporter.export(captureResult.bitmap, strokes, rects, arrows)
}
