/*
 * Renders the given arrow, blur and pen annotations onto a bitmap by handing them to the
 * annotation exporter.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import com.evrarel.ui.annotation.AnnotationExporter
import com.evrarel.ui.annotation.ArrowMarkRecord
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord
import kotlinx.coroutines.CoroutineScope

internal class BitmapRenderLambda(
    val bitmap: Bitmap,
    val arrowList: ArrayList<ArrowMarkRecord>,
    val blurList: ArrayList<RectRecord>,
    val strokeList: ArrayList<PenStroke>,
) {
    /**
     * Returns whatever bitmap the exporter produces from the source bitmap and the three lists as
     * they stand at call time.
     */
    suspend operator fun invoke(scope: CoroutineScope): Bitmap {
        return AnnotationExporter.export(
            src = bitmap,
            arrowMarks = arrowList,
            blurRegions = blurList,
            penStrokes = strokeList
        )
    }
}
