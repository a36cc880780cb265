/*
 * Builds the bug reporter screen from state that the caller owns. Each getter and setter pair is
 * wrapped as a MutableState, so the form, the annotation panel and the submit path all write
 * through the caller's setters. The layout stacks four layers: the form, a send bar pinned to the
 * bottom, an annotation panel that slides in, and the discard dialog. Pressing send runs
 * submitReport, which checks the title, blocks a second submit, takes a snapshot of the current
 * values and starts SubmitAnnotationLambda in the given coroutine scope.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.evrarel.capture.ScreenshotCapture.CaptureResult
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.details.DiscardConfirmDialog
import com.evrarel.ui.details.IncludeCardState
import com.evrarel.ui.details.IncludeRowSpec
import com.evrarel.ui.details.ReportDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen ReporterRoot shows: the form, the bottom bar with the send button, the annotator
 * sliding over them and the discard prompt. ReporterRoot owns the state and hands it as getters
 * and setters, so the form, the annotation overlay and the submit path read and write the same
 * values.
 */
@Composable
internal fun ReporterRootContent(
    focusManager: FocusManager,
    onCancel: () -> Unit,
    isWide: Boolean,
    title: () -> String,
    onTitleChange: (String) -> Unit,
    description: () -> String,
    onDescriptionChange: (String) -> Unit,
    annotationState: AnnotationState,
    annotatedBitmap: () -> Bitmap?,
    onAnnotatedSaved: (Bitmap) -> Unit,
    onAnnotatedCleared: () -> Unit,
    showAnnotator: () -> Boolean,
    onShowAnnotator: (Boolean) -> Unit,
    capture: CaptureResult,
    scope: CoroutineScope,
    includeRows: List<IncludeRowSpec>,
    includeCardState: IncludeCardState,
    onSubmit: (String, String, Bitmap, AnnotationState, ReportDetails, List<ReportTarget>) -> Unit,
    onDraft: ((String, String) -> Unit)?,
    confirmDiscard: () -> Boolean,
    onShowConfirmDiscard: (Boolean) -> Unit,
    isSubmitting: () -> Boolean,
    onSubmittingChange: (Boolean) -> Unit,
    showSuccess: () -> Boolean,
    onShowSuccess: (Boolean) -> Unit,
    selectedTargets: () -> List<ReportTarget>,
    onSelectedTargetsChange: (List<ReportTarget>) -> Unit,
    uiTree: UITree?,
    reactTree: ReactTree?,
) {
    // A title write goes to onTitleChange first. Then onDraft gets the new title and the current
    // description, read at that moment. When onDraft is null, only the setter runs.
    val titleState = stateOf(title) { onTitleChange(it); onDraft?.invoke(it, description()) }
    val descriptionState = stateOf(description) { onDescriptionChange(it); onDraft?.invoke(title(), it) }
    // Writing null here calls onAnnotatedCleared, and writing a bitmap calls onAnnotatedSaved.
    // This is how the annotation panel clears or stores its result through the one state it is
    // given.
    val bitmap = stateOf(annotatedBitmap) { if (it == null) onAnnotatedCleared() else onAnnotatedSaved(it) }
    // These adapters pass the caller's setter on unchanged, so a write has no side effect beyond
    // that setter.
    val isVisible = stateOf(showAnnotator, onShowAnnotator)
    val showDiscardDialog = stateOf(confirmDiscard, onShowConfirmDiscard)
    val submitting = stateOf(isSubmitting, onSubmittingChange)
    val targets = stateOf(selectedTargets, onSelectedTargetsChange)
    // Unlike the others, titleError is local remembered state. submitReport sets it to true for a
    // blank title, and the form reads it.
    val titleError = remember { mutableStateOf(false) }

    // The Box draws its children in order, so the bottom bar sits over the form, the annotation
    // panel over both, and the dialog on top.
    Box(
        Modifier
            .fillMaxSize()
            // Tapping anywhere outside an input field clears the focus
            .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The form's cancel action does not call onCancel. It only opens the discard dialog, and
        // onCancel runs later through dismissDialog.
        ReporterFormContent(
            isWide = isWide, title = titleState, description = descriptionState, titleError = titleError,
            capture = capture, annotated = bitmap.value, onAnnotate = { isVisible.value = true },
            includeRows = includeRows, includeCardState = includeCardState,
            onCancel = { showDiscardDialog.value = true },
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(ThemeTokens.ThemeColors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(color = ThemeTokens.ThemeColors.outline)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                val sb = RoundedCornerShape(14.dp)
                val accent = ThemeTokens.ThemeColors.accent
                // The container color is transparent so the gradient background behind the button
                // shows through. While submitting, the button is disabled and its label drops to
                // 70% white.
                Button(
                    onClick = {
                        submitReport(
                            annotationState = annotationState,
                            scope = scope, title = titleState, titleError = titleError,
                            isSubmitting = submitting, description = descriptionState,
                            bitmap = bitmap, includeState = includeCardState, onSubmit = onSubmit,
                            captureResult = capture, reportTargets = targets,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .shadow(elevation = 14.dp, shape = sb, ambientColor = accent, spotColor = accent)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFF1FF2FA), accent))),
                    enabled = !submitting.value, shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent, contentColor = Color.White,
                        disabledContainerColor = Color.Transparent, disabledContentColor = Color.White.copy(alpha = 0.7f),
                    ),
                ) {
                    SendButtonLabel(submitting)
                }
            }
        }

        // An offset of `it` is the panel's full height, so the panel slides in from below the
        // bottom edge and leaves the same way.
        AnimatedVisibility(
            visible = isVisible.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // The panel receives bitmap, isVisible and targets as writable states. It can store or
            // clear the annotated image, hide itself and change the selected targets.
            ReporterAnnotationPanel(capture, annotationState, uiTree, reactTree, bitmap, isVisible, targets)
        }

        // The first callback only clears the flag and leaves the screen open. The second clears
        // the flag and then calls onCancel.
        if (showDiscardDialog.value) {
            DiscardConfirmDialog(
                { clearState(showDiscardDialog) },
                { dismissDialog(onCancel, showDiscardDialog) },
            )
        }
    }
}

/** A state read and written through a getter and a setter. */
private fun <T> stateOf(get: () -> T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    // Each read calls the getter afresh and nothing is cached. Compose tracks a read only if the
    // getter itself reads snapshot state.
    override var value: T
        get() = get()
        set(v) = set(v)
    override fun component1(): T = value
    // This returns the raw setter, so a destructured write has the same effect as assigning value.
    override fun component2(): (T) -> Unit = set
}

private fun clearState(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The flag is cleared before onDismiss runs, so it is already false whatever onDismiss then does.
 */
private fun dismissDialog(onDismiss: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    onDismiss()
}

private fun submitReport(
    annotationState: AnnotationState,
    scope: CoroutineScope,
    title: MutableState<String>,
    titleError: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    description: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    includeState: IncludeCardState,
    onSubmit: (String, String, Bitmap, AnnotationState, ReportDetails, List<ReportTarget>) -> Unit,
    captureResult: CaptureResult,
    reportTargets: MutableState<List<ReportTarget>>,
) {
    // A title that is empty or only whitespace marks the error and stops here, before isSubmitting
    // is touched. titleError is never set back to false in this function.
    if (title.value.isBlank()) { titleError.value = true; return }
    // This catches a second tap that arrives before the disabled state of the button has
    // recomposed.
    if (isSubmitting.value) return
    // The flag is set before the coroutine starts and is not reset anywhere in this function.
    isSubmitting.value = true
    // The values are trimmed at submit time. For example, "  Crash on save " becomes "Crash on
    // save".
    val t = title.value.trim(); val d = description.value.trim()
    // toList copies strokes, rects and arrows into new lists, so drawing after this point does not
    // change what gets sent.
    val s = annotationState.strokes.toList()
    val r = annotationState.rects.toList()
    val a = annotationState.arrows.toList()
    // The annotated bitmap is read now and may be null. The coroutine receives exactly this value,
    // not a later one.
    val cur = bitmap.value
    // The work runs in the caller's scope, so submitReport returns at once, while the flag still
    // reads as submitting.
    scope.launch {
        SubmitAnnotationLambda(
            cur, includeState, onSubmit, t, d, annotationState,
            captureResult, s, r, a, reportTargets,
        )
    }
}
