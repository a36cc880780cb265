/*
 * Turns drag gestures on the annotation canvas into pen strokes, blur rectangles or arrow marks,
 * depending on the tool selected in the annotation state. Drag start seeds the in-progress state
 * for the active tool, and each drag move extends it. Drag end checks the result, appends the
 * finished record to the matching list in the annotation state and reports it through
 * onAnnotationAdded. The caller owns the point lists, the dragging flag and the start and end
 * offsets, so it can draw the shape while the gesture is still running. The Select tool ignores
 * drags at every stage.
 */
package com.evrarel.ui.annotation

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object DrawGestureHandler {

    suspend operator fun invoke(
        scope: PointerInputScope,
        annotationState: AnnotationState,
        dragXs: SnapshotStateList<Float>,
        dragYs: SnapshotStateList<Float>,
        isDragging: MutableState<Boolean>,
        rectStart: MutableState<Offset?>,
        rectEnd: MutableState<Offset?>,
        arrowStart: MutableState<Offset?>,
        arrowEnd: MutableState<Offset?>,
        onAnnotationAdded: (AnnotationBase) -> Unit,
    ) {
        scope.detectDragGestures(
            onDragStart = { offset ->
                when (annotationState.tool.value) {
                    // Old points are cleared first so that a new stroke never continues the
                    // previous one, and the start point becomes the first sample.
                    AnnotationTool.Pen -> {
                        dragXs.clear()
                        dragYs.clear()
                        dragXs.add(offset.x)
                        dragYs.add(offset.y)
                        isDragging.value = true
                    }
                    AnnotationTool.BlurRect -> {
                        // Start and end begin equal, which gives a zero-size shape until the first
                        // move arrives.
                        rectStart.value = offset
                        rectEnd.value = offset
                    }
                    AnnotationTool.Arrow -> {
                        arrowStart.value = offset
                        arrowEnd.value = offset
                    }
                    AnnotationTool.Select -> Unit
                }
            },
            onDragEnd = {
                when (annotationState.tool.value) {
                    AnnotationTool.Pen -> {
                        // A stroke needs at least two points, so a drag with no move events adds
                        // nothing. Color and width are read at drag end, not at drag start.
                        if (dragXs.size > 1) {
                            val stroke = PenStroke(
                                xs = dragXs.toList(),
                                ys = dragYs.toList(),
                                color = annotationState.color.value,
                                thickness = annotationState.strokeWidth.value,
                            )
                            annotationState.strokes.add(stroke)
                            onAnnotationAdded(PenAnnotation(stroke))
                        }
                        // The buffers are cleared whether or not a stroke was kept, which ends the
                        // live preview.
                        dragXs.clear()
                        dragYs.clear()
                        isDragging.value = false
                    }
                    AnnotationTool.BlurRect -> {
                        val start = rectStart.value
                        val end = rectEnd.value
                        if (start != null && end != null) {
                            // Corners are normalized so that a drag in any direction works. For
                            // example, start (10,50) and end (3,60) give left 3, top 50, right 10
                            // and bottom 60, so a width of 7 and a height of 10 both pass the
                            // 4-pixel minimum.
                            val left = min(start.x, end.x)
                            val top = min(start.y, end.y)
                            val right = max(start.x, end.x)
                            val bottom = max(start.y, end.y)
                            if (right - left > 4f && bottom - top > 4f) {
                                val rect = RectRecord(left, top, right, bottom)
                                annotationState.rects.add(rect)
                                onAnnotationAdded(BlurAnnotation(rect))
                            }
                        }
                        rectStart.value = null
                        rectEnd.value = null
                    }
                    AnnotationTool.Arrow -> {
                        val start = arrowStart.value
                        val end = arrowEnd.value
                        if (start != null && end != null) {
                            val dx = end.x - start.x
                            val dy = end.y - start.y
                            // Arrows of 4 pixels or less are dropped; a move of dx 3 and dy 4 has
                            // a length of 5 and is kept.
                            if (hypot(dx, dy) > 4f) {
                                val mark = ArrowMarkRecord(
                                    start.x,
                                    start.y,
                                    end.x,
                                    end.y,
                                    annotationState.color.value,
                                    annotationState.strokeWidth.value,
                                )
                                annotationState.arrows.add(mark)
                                onAnnotationAdded(ArrowAnnotation(mark))
                            }
                        }
                        arrowStart.value = null
                        arrowEnd.value = null
                    }
                    AnnotationTool.Select -> Unit
                }
            },
            onDrag = { change, _ ->
                change.consume()
                when (annotationState.tool.value) {
                    AnnotationTool.Pen -> {
                        dragXs.add(change.position.x)
                        dragYs.add(change.position.y)
                    }
                    AnnotationTool.BlurRect -> rectEnd.value = change.position
                    AnnotationTool.Arrow -> arrowEnd.value = change.position
                    AnnotationTool.Select -> Unit
                }
            }
        )
    }
}
