/*
 * Renders an annotation layer: a toolbar that sets the tool and color, a saver that flattens
 * AnnotationState into plain maps and lists so it survives recreation, and a canvas that paints
 * committed strokes, blur rectangles and arrows plus whatever mark is being dragged. The canvas
 * keeps its in-progress drag points and preview endpoints in local remembered state and passes
 * them to NodeSelectGesture and DrawGestureHandler, which fill them from pointer input. A selected
 * UI-tree node is outlined by fitting the tree's root rect into the canvas, centered, and mapping
 * the node rect through that same scale and offset.
 */
package com.evrarel.ui.annotation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.evrarel.ui.ThemeTokens.ThemeColors

/**
 * Writes straight into the shared AnnotationState, so the canvas reading the same state redraws as
 * soon as a chip or color is tapped.
 */
@Composable
fun AnnotationToolbar(state: AnnotationState, modifier: Modifier = Modifier) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = modifier.padding(8.dp),
    ) {
        // The two chips only switch between Pen and BlurRect; the other tools are set elsewhere.
        FilterChip(selected = state.tool.value == AnnotationTool.Pen, onClick = { state.tool.value = AnnotationTool.Pen }, label = { Text("画笔") })
        FilterChip(selected = state.tool.value == AnnotationTool.BlurRect, onClick = { state.tool.value = AnnotationTool.BlurRect }, label = { Text("打码") })

        Spacer(Modifier.width(4.dp))
        for (c in AnnotationPalette.colors) {
            // toInt keeps the low 32 bits of the stored Long, so a palette entry shows as selected
            // only when it equals the stored color including its alpha byte.
            val selected = state.color.value.toInt() == c
            // Masking with 0xFFFFFFFF drops the sign extension of a negative Int, and the OR
            // forces full alpha; for example c = 0xFF2196F3.toInt() widens to 0xFFFFFFFFFF2196F3
            // and is stored as 0xFF2196F3.
            IconButton(onClick = { state.color.value = 0xFF000000L or (c.toLong() and 0xFFFFFFFFL) }) {
                Box(Modifier.size(if (selected) 22.dp else 18.dp).background(
                    androidx.compose.ui.graphics.Color((0xFF000000L or (c.toLong() and 0xFFFFFFFFL))),
                    CircleShape
                ))
            }
        }
    }
}

/**
 * rememberSaveable with the custom saver lets strokes, rects, arrows, tool, color and width
 * outlive configuration changes; local drag state in the canvas does not.
 */
@Composable
fun rememberAnnotationState(): AnnotationState = rememberSaveable(saver = annotationStateSaver()) { AnnotationState() }

/**
 * Each record is saved as a positional list, and restore reads the same indices, so the field
 * order in save and restore must stay in step. A missing key restores as an empty list or a
 * default (Pen, 0xFFD32F2F, 5f); a tool name that AnnotationTool does not contain makes valueOf
 * throw.
 */
private fun annotationStateSaver() = androidx.compose.runtime.saveable.Saver<AnnotationState, Any>(
    save = { state ->
        mapOf(
            "strokes" to state.strokes.map { listOf(it.xs, it.ys, it.color, it.thickness) },
            "rects"   to state.rects.map { listOf(it.left, it.top, it.right, it.bottom) },
            "arrowMarks" to state.arrows.map { listOf(it.sx, it.sy, it.ex, it.ey, it.color, it.thickness) },
            "tool"    to state.tool.value.name,
            "color"   to state.color.value,
            "thickness" to state.strokeWidth.value,
        )
    },
    restore = { saved ->
        val map = saved as Map<*, *>
        val state = AnnotationState()
        (map["strokes"] as? List<*>)?.forEach { item ->
            val list = item as List<*>
            // The casts to List<Float> are unchecked, so a wrong element type fails only later,
            // when a coordinate is read.
            @Suppress("UNCHECKED_CAST")
            state.strokes.add(
                PenStroke(
                    xs = list[0] as List<Float>,
                    ys = list[1] as List<Float>,
                    color = (list[2] as Number).toLong(),
                    thickness = (list[3] as Number).toFloat(),
                )
            )
        }
        (map["rects"] as? List<*>)?.forEach { item ->
            val list = item as List<*>
            // Rects keep only their four edges in left, top, right, bottom order; no color or
            // width is saved for them.
            state.rects.add(
                RectRecord(
                    (list[0] as Number).toFloat(),
                    (list[1] as Number).toFloat(),
                    (list[2] as Number).toFloat(),
                    (list[3] as Number).toFloat(),
                )
            )
        }
        (map["arrowMarks"] as? List<*>)?.forEach { item ->
            val list = item as List<*>
            // Indices 0 to 3 are start and end coordinates, 4 is the color as Long and 5 the
            // thickness, matching the save order.
            state.arrows.add(
                ArrowMarkRecord(
                    (list[0] as Number).toFloat(),
                    (list[1] as Number).toFloat(),
                    (list[2] as Number).toFloat(),
                    (list[3] as Number).toFloat(),
                    (list[4] as Number).toLong(),
                    (list[5] as Number).toFloat(),
                )
            )
        }
        val toolName = map["tool"] as? String
        state.tool.value = AnnotationTool.valueOf(toolName ?: "Pen")
        state.color.value = (map["color"] as? Number)?.toLong() ?: 0xFFD32F2FL
        state.strokeWidth.value = (map["thickness"] as? Number)?.toFloat() ?: 5f
        state
    },
)

/** Drawing surface bound to an AnnotationState. */
@Composable
fun AnnotationCanvas(
    state: AnnotationState,
    modifier: Modifier = Modifier,
    elevated: Boolean = false,
    onAnnotationAdded: (AnnotationBase) -> Unit = {},
    uiTree: com.evrarel.protocol.generated.UITree? = null,
    reactTree: com.evrarel.protocol.generated.ReactTree? = null,
    onTargets: (List<com.evrarel.protocol.generated.ReportTarget>) -> Unit = {},
) {
    // Parallel x and y lists of the pen stroke being dragged; they use plain remember, so an
    // unfinished stroke is lost on recreation.
    val dragXs = remember { mutableStateListOf<Float>() }
    val dragYs = remember { mutableStateListOf<Float>() }
    // Gates drawing of the live stroke.
    val isDragging = remember { mutableStateOf(false) }
    // Preview endpoints for the blur rectangle and arrow being dragged; the canvas draws a preview
    // only when both ends are non-null.
    val rectStart = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    val rectEnd = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    val arrowStart = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    val arrowEnd = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }

    // Canvas pixel size (set by onSizeChanged).
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Rect of the node hit by the last Select tap (nullable).
    val selectedRect = remember { mutableStateOf<com.evrarel.protocol.generated.Rect?>(null) }

    // Only an elevated canvas gets the accent shadow and border; otherwise an empty Modifier is
    // chained.
    val borderColor =
        if (elevated) ThemeColors.accent else null
    Box(
        modifier = modifier
            .then(
                if (borderColor != null)
                    Modifier
                        .shadow(20.dp, RoundedCornerShape(14.dp),
                            ambientColor = borderColor, spotColor = borderColor)
                        .border(1.5.dp, borderColor, RoundedCornerShape(14.dp))
                else Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Draw order sets layering: strokes, rects, arrows, live previews, then the selection
        // marker on top.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSize.value = it }
                // Select: a tap picks the UI-tree node under it (and its React node).
                .pointerInput(state.tool.value, uiTree, reactTree) {
                    // Keying on tool and both trees restarts this gesture coroutine when any of
                    // them changes, so it never acts on a stale tree or tool.
                    NodeSelectGesture(this, state, uiTree, reactTree, onTargets, canvasSize, selectedRect)
                }
                // Pen, blur and arrow: a drag makes the mark, committed through onAnnotationAdded.
                .pointerInput(state) {
                    // Keyed only on state, so changing the tool does not restart this handler.
                    DrawGestureHandler(this, state, dragXs, dragYs, isDragging, rectStart, rectEnd, arrowStart, arrowEnd, onAnnotationAdded)
                },
        ) {
            // Committed strokes.
            for (stroke in state.strokes) {
                val p = Path()
                // An empty stroke yields an empty path; the ys list is read at the same indices,
                // so it needs at least as many points as xs.
                if (stroke.xs.isNotEmpty()) {
                    p.moveTo(stroke.xs[0], stroke.ys[0])
                    for (i in 1 until stroke.xs.size) p.lineTo(stroke.xs[i], stroke.ys[i])
                }
                drawPath(p, color = Color(stroke.color),
                    style = Stroke(width = stroke.thickness))
            }
            // Live in-progress stroke.
            if (isDragging.value && dragXs.size > 1) {
                val p = Path()
                p.moveTo(dragXs[0], dragYs[0])
                for (i in 1 until dragXs.size) p.lineTo(dragXs[i], dragYs[i])
                drawPath(p, color = Color(state.color.value),
                    style = Stroke(width = state.strokeWidth.value))
            }
            // Committed rects (blur translucent).
            for (r in state.rects) {
                // Committed blur areas are painted as a translucent dark box, taking right minus
                // left and bottom minus top as the size.
                drawRect(
                    color = Color(0x55000000),
                    topLeft = androidx.compose.ui.geometry.Offset(r.left, r.top),
                    size = androidx.compose.ui.geometry.Size(r.right - r.left, r.bottom - r.top),
                )
            }
            // Committed arrows.
            for (a in state.arrows) {
                drawArrow(a.sx, a.sy, a.ex, a.ey, Color(a.color), a.thickness)
            }
            if (state.tool.value == AnnotationTool.BlurRect && rectStart.value != null && rectEnd.value != null) {
                // min and max normalize the drag so it works in any direction: start (100,50) and
                // end (40,80) give left 40, top 50, size 60 by 30.
                val s = rectStart.value!!; val e = rectEnd.value!!
                val left = kotlin.math.min(s.x, e.x); val top = kotlin.math.min(s.y, e.y)
                val right = kotlin.math.max(s.x, e.x); val bot = kotlin.math.max(s.y, e.y)
                drawRect(color = Color(0x33000000), topLeft = androidx.compose.ui.geometry.Offset(left, top),
                    size = androidx.compose.ui.geometry.Size(right - left, bot - top))
            }
            if (state.tool.value == AnnotationTool.Arrow && arrowStart.value != null && arrowEnd.value != null) {
                val s = arrowStart.value!!; val e = arrowEnd.value!!
                drawArrow(s.x, s.y, e.x, e.y, Color(state.color.value), state.strokeWidth.value)
            }
            // Selection marker — scale-to-contain logic.
            val sr = selectedRect.value
            if (sr != null && uiTree != null) {
                // The marker stays visible with other tools but dimmed to 0.55 alpha.
                val markerAlpha = if (state.tool.value == AnnotationTool.Select) 1.0f else 0.55f
                val treeW = uiTree.root.rect.width
                val treeH = uiTree.root.rect.height
                // Guards against dividing by a zero tree size and against drawing before the
                // canvas is measured.
                if (treeW > 0.0 && treeH > 0.0 && size.width > 0f && size.height > 0f) {
                    // Uniform fit: a 1000 by 500 canvas and a 400 by 800 tree give scale min(2.5,
                    // 0.625) = 0.625, so the tree occupies 250 by 500; offX = (1000 - 250) / 2 =
                    // 375 and offY = 0, so a node at x = 100 lands at 437.5.
                    val scale = kotlin.math.min(size.width / treeW.toFloat(), size.height / treeH.toFloat())
                    val offX = (size.width  - treeW.toFloat() * scale) / 2f
                    val offY = (size.height - treeH.toFloat() * scale) / 2f
                    drawRect(
                        color = ThemeColors.accent.copy(alpha = markerAlpha),
                        topLeft = Offset(sr.x.toFloat() * scale + offX, sr.y.toFloat() * scale + offY),
                        size = Size(sr.width.toFloat() * scale, sr.height.toFloat() * scale),
                        style = Stroke(width = 3f),
                    )
                }
            }
        }
    }
}

/**
 * Draws the shaft, then two head lines that run back from the tip along the shaft direction turned
 * by plus and minus 30 degrees. For (0,0) to (100,0) the angle is 0 and the head ends are near
 * (89.6, 6) and (89.6, -6).
 */
private fun DrawScope.drawArrow(x1: Float, y1: Float, x2: Float, y2: Float, color: Color, width: Float) {
    // Body
    drawLine(color, androidx.compose.ui.geometry.Offset(x1, y1), androidx.compose.ui.geometry.Offset(x2, y2), width)
    // Arrowhead — two short lines angled ±30°.
    val angle = kotlin.math.atan2(y2 - y1, x2 - x1)
    // Head length is a fixed 12 pixels, independent of the line width.
    val ah = 12f
    val a1 = angle - 0.5235988f   // -30°
    val a2 = angle + 0.5235988f   // +30°
    drawLine(color,
        androidx.compose.ui.geometry.Offset(x2, y2),
        androidx.compose.ui.geometry.Offset(x2 - ah * kotlin.math.cos(a1), y2 - ah * kotlin.math.sin(a1)),
        width)
    drawLine(color,
        androidx.compose.ui.geometry.Offset(x2, y2),
        androidx.compose.ui.geometry.Offset(x2 - ah * kotlin.math.cos(a2), y2 - ah * kotlin.math.sin(a2)),
        width)
}
