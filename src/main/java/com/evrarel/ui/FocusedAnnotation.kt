/*
 * Shows a captured bitmap under an annotation canvas so the user can draw pen strokes, blur
 * rectangles and arrows, then exports one merged bitmap. FocusedAnnotation keeps undo and redo
 * stacks of AbstractUiBase entries. AnnotationCanvas reports each committed annotation through
 * recordCommit, which pushes an entry and empties redo. Undo and redo move entries between the
 * stacks and remove or re-add the matching item in the state's lists. Done copies the current
 * annotations, replays them onto a writable copy of the source on a background dispatcher, and
 * passes the result to onDone. The private bar, history and palette composables only read and
 * write state.tool, state.color and the callbacks they are given.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.annotation.AnnotationBase
import com.evrarel.ui.annotation.ArrowAnnotation
import com.evrarel.ui.annotation.BlurAnnotation
import com.evrarel.ui.annotation.PenAnnotation
import com.evrarel.ui.annotation.AnnotationCanvas
import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.annotation.AnnotationTool
import com.evrarel.ui.annotation.ArrowMark
import com.evrarel.ui.annotation.ArrowMarkRecord
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the whole editor behind the top bar, the framed screenshot and the palette.
 */
private val backgroundColor = Color(0xFF050A14)

/**
 * Sealed, so only the nested classes can extend this type. The history stacks therefore hold
 * exactly these three kinds.
 */
private sealed class AbstractUiBase {
    // Holds the stroke exactly as it was committed. Undo removes it from state.strokes with
    // remove(), which matches by equals, so only an equal element is taken out, and only the first
    // equal one.
    class PenAnnotationCheck(
        val stroke: PenStroke,
    ) : AbstractUiBase()
    // Blur entry; undo and redo move this rect in and out of state.rects.
    class BlurAnnotationCheck(
        val rect: RectRecord,
    ) : AbstractUiBase()
    // Arrow entry; undo and redo move this record in and out of state.arrows.
    class ArrowAnnotationCheck(
        val mark: ArrowMarkRecord,
    ) : AbstractUiBase()
}

/**
 * Full-screen editor. The caller owns the state's strokes, rects and arrows. This composable only
 * owns the history stacks and the export flag, which are lost when it leaves composition.
 */
@Composable
fun FocusedAnnotation(
    sourceBitmap: Bitmap,
    state: AnnotationState,
    onCancel: () -> Unit,
    onDone: (Bitmap, List<PenStroke>, List<RectRecord>, List<ArrowMarkRecord>) -> Unit,
    modifier: Modifier = Modifier,
    tree: UITree? = null,
    reactTree: ReactTree? = null,
    onReport: (List<ReportTarget>) -> Unit = {},
) {
    // Undo stack with the newest entry last. It is a snapshot list, so HistoryCluster recomposes
    // when it goes from empty to non-empty.
    val undo = remember { mutableStateListOf<AbstractUiBase>() }
    // Redo stack with the most recently undone entry last. It is filled only by undoAction.
    val redo = remember { mutableStateListOf<AbstractUiBase>() }
    // Set on the first Done tap and never reset here. Afterwards the Done pill is disabled and
    // doneAction does nothing.
    val exporting = remember { mutableStateOf(false) }
    // The scope is bound to this composition. An export still running when the editor leaves
    // composition is cancelled, and onDone is then not called.
    val scope = rememberCoroutineScope()

    // Runs once each time the editor enters composition. It forces the Pen tool whatever tool the
    // shared state held before.
    LaunchedEffect(Unit) { state.tool.value = AnnotationTool.Pen }

    // Records history only and leaves the state's lists alone. The when is used as a value, so it
    // compiles only because these three branches cover every AnnotationBase.
    val recordCommit: (AnnotationBase) -> Unit = remember {
        { commit ->
            undo.add(
                when (commit) {
                    is PenAnnotation ->
                        AbstractUiBase.PenAnnotationCheck(commit.stroke)
                    is BlurAnnotation ->
                        AbstractUiBase.BlurAnnotationCheck(commit.rect)
                    is ArrowAnnotation ->
                        AbstractUiBase.ArrowAnnotationCheck(commit.mark)
                },
            )
            // A fresh commit makes any undone work unreachable. For example: draw A and B, undo B
            // (redo = [B]), then draw C. Redo is emptied, so B cannot be re-added after C.
            redo.clear()
        }
    }

    // Does nothing when undo is empty. Otherwise it pops the newest entry, removes its item from
    // the matching state list, and pushes the entry onto redo.
    val undoAction: () -> Unit = remember(state) {
        {
            if (undo.isNotEmpty()) {
                // Takes the most recent commit, so undo goes in reverse commit order.
                val u = undo.removeAt(undo.lastIndex)
                when (u) {
                    is AbstractUiBase.PenAnnotationCheck -> state.strokes.remove(u.stroke)
                    is AbstractUiBase.BlurAnnotationCheck -> state.rects.remove(u.rect)
                    is AbstractUiBase.ArrowAnnotationCheck -> state.arrows.remove(u.mark)
                }
                // Pushing here is what enables the redo button on the next recomposition.
                redo.add(u)
            }
        }
    }

    // The mirror of undoAction. It pops the last undone entry and appends its item to the end of
    // the state list. For example, strokes [s1, s2] become [s1] after undo and [s1, s2] again
    // after redo.
    val redoAction: () -> Unit = remember(state) {
        {
            if (redo.isNotEmpty()) {
                // Last-in first-out, so several redos replay the undone items in their original
                // order.
                val item = redo.removeAt(redo.lastIndex)
                when (item) {
                    is AbstractUiBase.PenAnnotationCheck -> state.strokes.add(item.stroke)
                    is AbstractUiBase.BlurAnnotationCheck -> state.rects.add(item.rect)
                    is AbstractUiBase.ArrowAnnotationCheck -> state.arrows.add(item.mark)
                }
                // Moves the entry back so it can be undone again. Redo is not cleared here, unlike
                // in recordCommit.
                undo.add(item)
            }
        }
    }

    // Wired to the palette's Clear button. It empties the annotations and both stacks, so a clear
    // cannot be undone or redone.
    val clearAll: () -> Unit = remember(state) {
        {
            state.strokes.clear()
            state.rects.clear()
            state.arrows.clear()
            undo.clear()
            redo.clear()
        }
    }

    // Rebuilt when the state, scope, source bitmap or onDone change, so an export always uses the
    // current ones.
    val doneAction: () -> Unit = remember(state, scope, sourceBitmap, onDone) {
        {
            // Guards against double taps. The flag is set before any copying, so a second tap in
            // the same frame finds it already true.
            if (!exporting.value) {
                exporting.value = true

                // Copies used for rendering the merged bitmap.
                val strokesCopy = state.strokes.map { it.snapshot() }
                // Converts each rect to integer pixels with toInt(), which truncates toward zero.
                // For example, left 10.7 and right 50.9 become 10 and 50.
                val rectsCopy = state.rects.map {
                    Rect(
                        it.left.toInt(), it.top.toInt(),
                        it.right.toInt(), it.bottom.toInt(),
                    )
                }
                // Builds render-side arrows from the stored records. color.toInt() narrows the
                // stored colour; for a Long like the swatch values it keeps the low 32 bits, the
                // ARGB word.
                val arrowsCopy = state.arrows.map {
                    ArrowMark(it.sx, it.sy, it.ex, it.ey, it.color.toInt(), it.thickness)
                }
                // Snapshots of the current annotations handed to onDone.
                val strokesForPersist = state.strokes.toList()
                val rectsForPersist = state.rects.toList()
                val arrowsForPersist = state.arrows.toList()

                // All copies are made above on the calling thread before launching. The background
                // block then never reads the live snapshot lists.
                scope.launch {
                    // Pixel work runs on Dispatchers.Default. Only onDone runs back on the scope's
                    // own context once this block returns.
                    val merged = withContext(Dispatchers.Default) {
                        // A mutable ARGB_8888 copy. Drawing goes into it, and sourceBitmap itself
                        // stays unedited.
                        val base = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
                        // Wraps the copy's pixels, so everything drawn on this canvas lands in
                        // base.
                        val canvas = Canvas(base.asImageBitmap())
                        // Draws strokes, blur rects and arrows onto the copy. The unedited source
                        // is passed on its own, next to the canvas target.
                        DrawCommandExecutor.replay(
                            canvas = canvas,
                            source = sourceBitmap.asImageBitmap(),
                            strokes = strokesCopy,
                            blurRects = rectsCopy,
                            arrows = arrowsCopy,
                        )
                        // The copy, now carrying every annotation, becomes merged.
                        base
                    }
                    // Hands over the merged image plus the untouched records, for example for
                    // persisting them.
                    onDone(merged, strokesForPersist, rectsForPersist, arrowsForPersist)
                }
            }
        }
    }

    // Top chrome, canvas and bottom palette sit directly in the Column so weight()
    // applies; the width tier only drives labels vs icons in the palette.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Provides maxWidth, which is the only thing used from the constraints.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Chooses the palette style. At 800.dp the buttons show labels; at 411.dp they are
            // icon-only circles.
            val isWideTablet = maxWidth >= 720.dp

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top bar: Cancel / monospace title / Done pill.
                FocusedTopBar(
                    onCancel = onCancel,
                    onDone = doneAction,
                    enabled = !exporting.value,
                )

                // Canvas area: fills the middle.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 14.dp)
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Screenshot frame with border + drop shadow; AnnotationCanvas draws on top.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .shadow(
                                elevation = 20.dp,
                                shape = RoundedCornerShape(14.dp),
                                ambientColor = ThemeTokens.ThemeColors.accent,
                                spotColor = ThemeTokens.ThemeColors.accent,
                            )
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(
                                width = 1.dp,
                                color = ThemeTokens.ThemeColors.accent,
                                shape = RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Drawn first, so the annotation canvas paints over it. Both fill the same
                        // rounded frame.
                        Image(
                            painter = BitmapPainter(sourceBitmap.asImageBitmap()),
                            contentDescription = "Captured screenshot",
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Committed annotations come back through onAnnotationAdded into
                        // recordCommit. The trees and onReport pass straight through for the
                        // Select tool.
                        AnnotationCanvas(
                            state = state,
                            modifier = Modifier.fillMaxSize(),
                            onAnnotationAdded = recordCommit,
                            uiTree = tree,
                            reactTree = reactTree,
                            onTargets = onReport,
                        )
                    }

                    // Floating history cluster: pinned to the top-right of the canvas Box.
                    HistoryCluster(
                        canUndo = undo.isNotEmpty(),
                        canRedo = redo.isNotEmpty(),
                        onUndo = undoAction,
                        onRedo = redoAction,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp),
                    )
                }

                // Fixed gap between the weighted canvas area and the palette.
                Spacer(modifier = Modifier.height(14.dp))

                // Bottom palette: tools + colour, then Clear.
                BottomPalette(
                    state = state,
                    labeled = isWideTablet,
                    onCancel = clearAll,
                    modifier = Modifier
                        .padding(horizontal = 14.dp)
                        .padding(bottom = 22.dp)
                        .fillMaxWidth(),
                    showSelect = tree != null,
                )
            }
        }
    }
}

/**
 * Only Done depends on enabled. Cancel stays tappable during an export.
 */
@Composable
private fun FocusedTopBar(
    onCancel: () -> Unit,
    onDone: () -> Unit,
    enabled: Boolean,
) {
    // The 60.dp top padding pushes the bar below the top of the screen area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 60.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Cancel on the left. The Box wrapper gives the two flanking slots equal
        // weight so the title sits centred.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            TextButton(
                onClick = onCancel,
                contentPadding = PaddingValues(0.dp),
            ) {
                // Prefixed with a cross symbol and drawn in the danger colour.
                Text(
                    text = "\u2715 Cancel",
                    color = ThemeTokens.ThemeColors.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Monospace title label.
        Text(
            text = "EDIT SCREENSHOT",
            color = ThemeTokens.ThemeColors.textMuted,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.sp,
        )
        // Done pill anchors the right column so the title stays centred.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // Modifier order matters here. The clip comes before the background and click, so both
            // stay inside the rounded shape. The padding comes after clickable, so the padded area
            // is tappable too.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(ThemeTokens.ThemeColors.accent)
                    .clickable(enabled = enabled, onClick = onDone)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Done",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Stateless. Its enabled flags and callbacks come from FocusedAnnotation's stacks.
 */
@Composable
private fun HistoryCluster(
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // A translucent surface with an outline. It floats over the screenshot at the caller's
    // alignment.
    Row(
        modifier = modifier
            .clip(shape)
            .background(ThemeTokens.ThemeColors.surface.copy(alpha = 0.8f))
            .border(
                width = 1.dp,
                color = ThemeTokens.ThemeColors.outline.copy(alpha = 0.6f),
                shape = shape,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When disabled, IconButton ignores taps. The text colour is dimmed by hand because Text
        // is given an explicit colour.
        IconButton(
            onClick = onUndo,
            enabled = canUndo,
        ) {
            Text(
                text = "\u21B6",
                color = if (canUndo) ThemeTokens.ThemeColors.text else ThemeTokens.ThemeColors.textSubtle.copy(alpha = 0.5f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Enabled only while redo holds entries, that is, between an undo and the next commit or
        // clear.
        IconButton(
            onClick = onRedo,
            enabled = canRedo,
        ) {
            Text(
                text = "\u21B7",
                color = if (canRedo) ThemeTokens.ThemeColors.text else ThemeTokens.ThemeColors.textSubtle.copy(alpha = 0.5f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Translucent-pill tool palette with a thin accent border.
 * Accent is the selected-tool fill; idle buttons stay transparent.
 * Colour swatch is a small circular button; tapping opens a dropdown with 5 colours.
 */
@Composable
private fun BottomPalette(
    state: AnnotationState,
    labeled: Boolean,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    showSelect: Boolean = false,
) {
    // The rounded translucent container. Its shape also clips the border drawn around it.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = ThemeTokens.ThemeColors.surface.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, ThemeTokens.ThemeColors.accent.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All tools visible + labelled on wide tablets, icon-only on phones.
            ToolButton(
                symbol = "\u270E",
                label = "Pen",
                selected = state.tool.value == AnnotationTool.Pen,
                labeled = labeled,
                onClick = { state.tool.value = AnnotationTool.Pen },
            )
            // Each tool button compares state.tool with its own tool to show the selected fill,
            // and sets that tool on tap.
            ToolButton(
                symbol = "\u25AD",
                label = "Blur",
                selected = state.tool.value == AnnotationTool.BlurRect,
                labeled = labeled,
                onClick = { state.tool.value = AnnotationTool.BlurRect },
            )
            ToolButton(
                symbol = "\u2192",
                label = "Arrow",
                selected = state.tool.value == AnnotationTool.Arrow,
                labeled = labeled,
                onClick = { state.tool.value = AnnotationTool.Arrow },
            )
            // Select is only offered when a UI tree is available.
            if (showSelect) {
                // Hidden when no UI tree was given. A tool already set to Select then has no
                // visible selected button.
                ToolButton(
                    symbol = "\u2299",
                    label = "Select",
                    selected = state.tool.value == AnnotationTool.Select,
                    labeled = labeled,
                    onClick = { state.tool.value = AnnotationTool.Select },
                )
            }

            // A thin vertical rule between the tool group and the colour picker.
            PaletteSeparator()

            ColorSwatchPicker(state = state)

            PaletteSeparator()

            // onCancel here is clearAll from FocusedAnnotation, so the button clears rather than
            // leaving the editor.
            TextButton(
                onClick = onCancel,
            ) {
                Text("\u232B Clear", color = ThemeTokens.ThemeColors.danger, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun PaletteSeparator() {
    // A 1.dp by 20.dp line at 30% opacity, used as a divider inside the palette row.
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(20.dp)
            .background(ThemeTokens.ThemeColors.textSubtle.copy(alpha = 0.3f)),
    )
}

/**
 * One tool button in two layouts. The selected fill and text colour are the same in both; only the
 * shape and the presence of a label differ.
 */
@Composable
private fun ToolButton(
    symbol: String,
    label: String,
    selected: Boolean,
    labeled: Boolean,
    onClick: () -> Unit,
) {
    val accent = ThemeTokens.ThemeColors.accent
    // Light text colour used on the accent fill when the button is selected.
    val selectedText = Color(0xFFFCFAFD)
    // The wide layout is a label pill. Otherwise it is a fixed 36.dp circle showing only the
    // symbol.
    if (labeled) {
        // Wide regime (tablets / medium windows): pill with icon + text label.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) accent else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = symbol,
                    color = if (selected) selectedText else ThemeTokens.ThemeColors.text,
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = label,
                    color = if (selected) selectedText else ThemeTokens.ThemeColors.text,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    } else {
        // The icon-only layout. The clip comes before the background so the accent fill is
        // circular.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (selected) accent else Color.Transparent)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = symbol,
                color = if (selected) selectedText else ThemeTokens.ThemeColors.text,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * Circular swatch button showing the currently-selected colour. Tapping opens a
 * DropdownMenu listing 5 preset colours.
 */
@Composable
private fun ColorSwatchPicker(state: AnnotationState) {
    // Local to this picker, so the menu's open state is not kept in AnnotationState.
    val expanded = remember { mutableStateOf(false) }
    // The DropdownMenu inside this Box anchors to it, so the menu opens at the swatch.
    Box(contentAlignment = Alignment.TopStart) {
        // Outer ring = chrome ring colour, inner disc = current pen colour.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(ThemeTokens.ThemeColors.surface)
                .clickable { expanded.value = true }
                .padding(3.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Color(Long) reads the stored value as ARGB. The disc follows state.color, including
            // colours set outside this menu.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Color(state.color.value))
                    .border(2.dp, ThemeTokens.ThemeColors.accent, CircleShape),
            )
        }
        // Closes on outside taps through onDismissRequest, or after a swatch is chosen.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // Menu order follows swatchColors.
            for ((name, argb) in swatchColors) {
                // Picking a swatch writes the raw ARGB Long into state.color and closes the menu.
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        state.color.value = argb
                        expanded.value = false
                    },
                    leadingIcon = {
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(Color(argb))
                                .border(1.dp, Color.Black.copy(alpha = 0.4f), CircleShape),
                        )
                    },
                    trailingIcon = if (state.color.value == argb) {
                        { Text("\u2713") }
                    } else {
                        // No check mark for this entry. The match is exact Long equality, so a
                        // current colour not in the list marks no item.
                        null
                    },
                )
            }
        }
    }
}

/**
 * Draws a full-width horizontal rule in the outline colour.
 */
@Composable
private fun LegacyDividerGuard() {
    HorizontalDivider(color = ThemeTokens.ThemeColors.outline)
}

/**
 * Name and ARGB Long pairs that fill the colour menu in this order. The chosen Long is stored
 * unchanged in state.color.
 */
private val swatchColors: List<Pair<String, Long>> = listOf(
    "Red" to 0xFFFF3B30,
    "Yellow" to 0xFFFFCC00,
    "Cyan" to 0xFF32ADE6,
    "White" to 0xFFFFFFFF,
    "Black" to 0xFF000000,
)
