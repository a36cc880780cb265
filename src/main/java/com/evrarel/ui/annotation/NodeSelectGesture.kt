/*
 * Maps taps on the displayed screenshot back to UI tree coordinates and looks up the report
 * targets under that point. It then highlights the rectangle of the first target's node and passes
 * all targets to onTargets.
 */
package com.evrarel.ui.annotation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.evrarel.capture.FindPathAt
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.Rect
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.UITree
import kotlin.math.min

object NodeSelectGesture {

    suspend operator fun invoke(
        scope: PointerInputScope,
        annotationState: AnnotationState,
        uiTree: UITree?,
        reactTree: ReactTree?,
        onTargets: (List<ReportTarget>) -> Unit,
        imageSize: MutableState<IntSize>,
        selectedRect: MutableState<Rect?>,
    ) {
        // Both checks run once, when this function is invoked, so no tap detector is installed
        // unless the Select tool is active and a UI tree exists.
        if (annotationState.tool.value != AnnotationTool.Select) return
        val tree = uiTree ?: return
        scope.detectTapGestures { offset ->
            val treeW = tree.root.rect.width
            val treeH = tree.root.rect.height
            val viewW = imageSize.value.width
            val viewH = imageSize.value.height
            if (treeW <= 0 || treeH <= 0 || viewW <= 0 || viewH <= 0) return@detectTapGestures

            // The tree is fitted into the view with its aspect ratio kept and then centered. For a
            // 1080x2400 tree in a 540x1000 view, the scale is about 0.4167 and the content is 450
            // wide with a left margin of 45, so a tap at (270,500) maps to (540,1200).
            val scale = min(viewW / treeW.toFloat(), viewH / treeH.toFloat())
            val contentW = treeW.toFloat() * scale
            val contentH = treeH.toFloat() * scale
            val contentLeft = (viewW - contentW) / 2f
            val contentTop = (viewH - contentH) / 2f
            val tx = (offset.x - contentLeft) / scale
            val ty = (offset.y - contentTop) / scale
            val point = FindPathAt.Point(tx.toDouble(), ty.toDouble())

            val targets = FindPathAt.reportTargetFor(tree, reactTree, point)

            // Highlight logic: find the actual node to get its rect
            if (targets.isEmpty()) {
                selectedRect.value = null
            } else {
                val path = targets[0].path.map { it.toInt() }.toIntArray()
                val node = FindPathAt.nodeAtPath(tree, path)
                selectedRect.value = node?.rect
            }
            // This runs even when no target was found, in which case it passes an empty list.
            onTargets(targets)
        }
    }
}
