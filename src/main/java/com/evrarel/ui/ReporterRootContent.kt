package com.evrarel.ui

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.annotation.ArrowMark
import com.evrarel.ui.annotation.Stroke
import com.evrarel.ui.details.DiscardConfirmDialog
import com.evrarel.ui.details.IncludeCardState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This class is itself a composable lambda. It holds every state the screen shares, so the form,
 * the annotation overlay and the submit path read and write the same values.
 */
private class ReporterRootContent(
    private val focusManager: FocusManager,
    private val onDismiss: () -> Unit,
    private val canEditTitle: Boolean,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val annotationState: AnnotationState,
    private val bitmap: MutableState<Bitmap?>,
    private val showDiscardDialog: MutableState<Boolean>,
    private val captureResult: CaptureResult,
    private val isVisible: MutableState<Boolean>,
    private val onListUpdated: (String, List<com.evrarel.model.IncludeItem>) -> Unit,
    private val items: List<com.evrarel.model.IncludeItem>,
    private val includeState: IncludeCardState,
    private val titleError: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onSubmit: (String, String, List<Stroke>, List<Rect>, List<ArrowMark>, Bitmap?) -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val isDone: MutableState<Boolean>,
    private val uiTree: UITree,
    private val reactTree: ReactTree,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The tap detector is on the outermost Box, so a tap anywhere that is not handled by a
        // child clears focus.
        Box(
            Modifier
                .fillMaxSize()
                // Tapping anywhere outside an input field clears the focus
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
            contentAlignment = Alignment.TopStart,
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                ReporterFormContent(
                    canEditTitle = canEditTitle, title = title, description = description,
                    annotationState = annotationState,
                    onDismiss = onDismiss, bitmap = bitmap, showDiscardDialog = showDiscardDialog,
                    captureResult = captureResult, isVisible = isVisible,
                    onListUpdated = onListUpdated, items = items, includeState = includeState,
                    titleError = titleError,
                )
            }

            // This bar is aligned to the bottom of the same Box as the form, so it overlaps the
            // form's lower area instead of reserving its own space.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(ThemeColors.b),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(color = ThemeColors.g)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val sb = RoundedCornerShape(14.dp)
                    // The click only starts validation and submission. The actual send runs later
                    // in the coroutine.
                    Button(
                        onClick = {
                            submitReport(
                                annotationState = annotationState,
                                scope = scope, title = title, titleError = titleError,
                                isSubmitting = isSubmitting, description = description,
                                bitmap = bitmap, includeState = includeState, onSubmit = onSubmit,
                                captureResult = captureResult, isDone = isDone,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .shadow(elevation = 14.dp, shape = sb, ambientColor = ThemeColors.h, spotColor = ThemeColors.h)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brush.verticalGradient(listOf(Color(0xFF1FF2FA), ThemeColors.h))),
                        enabled = !isSubmitting.value, shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent, contentColor = Color.White,
                            disabledContainerColor = Color.Transparent, disabledContentColor = Color.White.copy(alpha = 0.7f),
                        ),
                    ) {
                        ReporterSubmitLabel(isSubmitting.value)
                    }
                }
            }

            // This is declared after the form and the bottom bar, so it draws over both. The
            // offset equal to the full height slides the overlay in from, and out to, the bottom
            // edge.
            AnimatedVisibility(
                visible = isVisible.value,
                enter = slideInVertically(initialOffsetY = { it }),
                exit = slideOutVertically(targetOffsetY = { it }),
            ) {
                ReporterAnnotationContent(captureResult, annotationState, uiTree, reactTree, bitmap, isVisible, isDone)
            }

            // The dialog comes last so it sits above the annotation overlay when both are shown.
            if (showDiscardDialog.value) {
                DiscardConfirmDialog(
                    { clearState(showDiscardDialog) },
                    { dismissDialog(onDismiss, showDiscardDialog) },
                )
            }
        }
    }

    companion object {
        private fun clearState(state: MutableState<Boolean>) {
            state.value = false
        }

        /**
         * The flag is cleared before onDismiss runs, so the dialog is already hidden when the
         * dismiss handler takes effect.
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
            onSubmit: (String, String, List<Stroke>, List<Rect>, List<ArrowMark>, Bitmap?) -> Unit,
            captureResult: CaptureResult,
            isDone: MutableState<Boolean>,
        ) {
            // A blank title only flags the error and stops here, before the submitting flag is
            // touched, so the user can correct the title and press again.
            if (title.value.isBlank()) { titleError.value = true; return }
            // This guards against a second tap that lands before recomposition disables the
            // button.
            if (isSubmitting.value) return
            isSubmitting.value = true
            // Trimming happens after the blank check, so a title of only spaces never gets this
            // far.
            val t = title.value.trim(); val d = description.value.trim()
            val s = annotationState.strokes.map { it.toRecord() }
            // The fractional coordinates are truncated toward zero, so a left edge of 10.9 becomes
            // 10.
            val r = annotationState.rects.map {
                Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt())
            }
            val a = annotationState.arrows.map {
                ArrowMark(it.sx, it.sy, it.ex, it.ey, it.color.value.toInt(), it.thickness)
            }
            // The bitmap is read once, at click time, so the launched coroutine works on this
            // value even if the state changes before it runs.
            val cur = bitmap.value
            // Every value passed below was copied out of mutable state synchronously above, so
            // edits made while the coroutine is pending do not reach the report.
            scope.launch {
                SubmitAnnotationLambda(
                    cur, includeState, onSubmit, t, d, annotationState,
                    captureResult, s, r, a, isDone,
                )
            }
        }
    }
}
