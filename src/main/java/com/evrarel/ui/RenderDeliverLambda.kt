/*
 * Renders annotations onto a bitmap on the Default dispatcher, then hands the rendered bitmap and
 * annotation lists to a callback.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import com.evrarel.ui.annotation.ArrowMarkRecord
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class RenderDeliverLambda(
    val onRendered: (Bitmap, List<ArrowMarkRecord>, List<RectRecord>, List<PenStroke>) -> Unit,
    val arrowMarks: List<ArrowMarkRecord>,
    val blurRegions: List<RectRecord>,
    val penStrokes: List<PenStroke>,
    val bitmap: Bitmap,
    val arrowList: ArrayList<ArrowMarkRecord>,
    val blurList: ArrayList<RectRecord>,
    val strokeList: ArrayList<PenStroke>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Rendering runs off the calling thread; onRendered is invoked back in the caller's
        // context after it finishes.
        val rendered = withContext(Dispatchers.Default) {
            BitmapRenderLambda(bitmap, arrowList, blurList, strokeList).invoke(this)
        }
        // The callback receives arrowMarks, blurRegions and penStrokes, which are separate
        // parameters from the lists given to rendering.
        onRendered(rendered, arrowMarks, blurRegions, penStrokes)
    }
}
