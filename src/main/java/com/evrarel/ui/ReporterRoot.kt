/*
 * ReporterRoot gathers what can go into a report (a UI tree that is passed in or captured from the
 * activity, a React tree decoded from JSON, snapshots of the shared log and network buffers, and
 * optional extra text) and turns them into include rows with short summaries. It holds every piece
 * of form state and passes it down to ReporterRootContent as read lambdas and setters.
 * ReporterFormContent lays out the screenshot thumbnail, title, description and include card,
 * stacked or side by side. countNodes and appendTree turn a Root tree into a node count and
 * indented text.
 */
package com.evrarel.ui

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.evrarel.ui.details.IncludeCard
import com.evrarel.ui.details.IncludeCardState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrarel.capture.ScreenshotCapture
import com.evrarel.capture.UITreeCapture
import com.evrarel.capture.sharedLogBuffer
import com.evrarel.capture.sharedNetworkBuffer
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.Root
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.annotation.rememberAnnotationState
import com.evrarel.ui.details.IncludeRowSpec
import com.evrarel.ui.details.ReportDetails
import com.evrarel.ui.details.rememberIncludeCardState

import kotlinx.serialization.json.Json

/**
 * The report-creation form: screenshot, title, description and the selection of captured details
 * to include. The layout adapts to the width this composable is given.
 */
@Composable
fun ReporterRoot(
    capture: ScreenshotCapture.CaptureResult,
    activity: Activity,
    onSubmit: (title: String, description: String, annotated: Bitmap, annotationState: AnnotationState, includeDetails: ReportDetails, selectedTargets: List<ReportTarget>) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    /** Persists the form-in-progress as a draft; `null` skips drafting. */
    onDraft: ((title: String, description: String) -> Unit)? = null,
    /** Free text offered as the `extra` selection row. */
    extraText: String? = null,
    /**
     * The React tree as a JSON string. When present it is decoded and offered as the
     * `react_tree` selection row.
     */
    reactTreeJson: String? = null,
    /**
     * The UI tree the panel should render. When present the panel uses it verbatim; when `null`
     * the panel falls back to `UITreeCapture.captureForActivity(activity)`.
     */
    tree: UITree? = null,
) {
    // rememberSaveable keeps the typed title and description across activity recreation, while the
    // flags, bitmap and targets below use plain remember and return to their initial values.
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }

    val colors = ThemeTokens.ThemeColors

    var showAnnotator by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    // Confirm-discard prompt shown when canceling.
    var showConfirmDiscard by remember { mutableStateOf(false) }

    var showSuccess by remember { mutableStateOf(false) }
    // The annotated screenshot the user attaches (null until they annotate).
    var annotatedBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Starts empty; it changes only through the onSelectedTargetsChange setter handed to
    // ReporterRootContent, and it is what the submit callback's selectedTargets parameter is typed
    // to carry.
    var selectedTargets by remember { mutableStateOf<List<ReportTarget>>(emptyList()) }

    val annotationState = rememberAnnotationState()

    // Coroutines launched in this scope are canceled when ReporterRoot leaves the composition.
    val scope = rememberCoroutineScope()

    // Auto-captured UI tree: the one handed in, or a walk of the host activity.
    val uiTree = remember(tree) {
        // Keyed only on tree, so the activity walk runs once while tree stays null, and activity
        // is not a key. If the capture throws, uiTree is null and no ui_tree row is offered.
        tree
            ?: runCatching { UITreeCapture.captureForActivity(activity) }.getOrNull()
    }
    // Not remembered, so the count is redone on each recomposition. The root counts itself: a root
    // with two leaf children gives 3.
    val uiTreeNodeCount = uiTree?.let { countNodes(it.root) } ?: 0
    // Produces a header such as "renderer: X · 3 nodes · truncated" followed by the indented tree.
    // Comparing with == true treats a null truncated as not truncated.
    val uiTreeText = uiTree?.let {
        buildString {
            append("renderer: ").append(it.rendererHint.value)
            append(" · ").append(uiTreeNodeCount).append(" nodes")
            if (it.truncated == true) append(" · truncated")
            append('\n')
            appendTree(it.root, 0, this)
        }
    }

    // The React tree, when its JSON is present and decodes.
    val reactTree = remember(reactTreeJson) {
        // A decode failure yields null instead of throwing. ignoreUnknownKeys lets the JSON carry
        // fields that ReactTree does not declare.
        reactTreeJson?.let {
            runCatching {
                Json { ignoreUnknownKeys = true }
                    .decodeFromString(ReactTree.serializer(), it)
            }.getOrNull()
        }
    }
    val reactTreeNodeCount = reactTree?.let { countNodes(it.root) } ?: 0
    val reactTreeText = reactTree?.let {
        buildString {
            append("renderer: ").append(it.rendererHint.value)
            append(" · ").append(reactTreeNodeCount).append(" nodes")
            if (it.truncated == true) append(" · truncated")
            append('\n')
            appendTree(it.root, 0, this)
        }
    }

    // Snapshots of the process-wide shared buffers; empty when a snapshot fails.
    val logs = remember { runCatching { sharedLogBuffer.snapshot() }.getOrDefault(emptyList()) }
    // Without keys, each snapshot is taken once when ReporterRoot enters the composition, so later
    // buffer entries do not show up in the counts. Note that log holds the network entries.
    val log = remember { runCatching { sharedNetworkBuffer.snapshot() }.getOrDefault(emptyList()) }

    // Include-data selection: only rows with captured content are listed.
    val includeRows = remember(uiTreeText, reactTreeJson, reactTreeText, extraText, logs, log) {
        // Rows come out in a fixed order: ui_tree, react_tree, logs, network, extra. Console and
        // Network are always listed, even with a count of 0. The react_tree row depends on the
        // JSON being present rather than decoded, so JSON that fails to decode still lists the row
        // with "0 nodes".
        buildList {
            if (uiTreeText != null) add(
                IncludeRowSpec(
                    "ui_tree",
                    "UI Tree",
                    "$uiTreeNodeCount nodes",
                ),
            )
            if (reactTreeJson != null) add(
                IncludeRowSpec(
                    "react_tree",
                    "React Tree",
                    "$reactTreeNodeCount nodes",
                ),
            )
            add(IncludeRowSpec("logs", "Console", logs.size.toString()))
            add(IncludeRowSpec("network", "Network", log.size.toString()))
            // length counts UTF-16 code units, so one emoji can add 2 to the chars figure.
            if (extraText != null) add(IncludeRowSpec("extra", "Extra", "${extraText.length} chars"))
        }
    }
    // rememberIncludeCardState receives the row list, which is rebuilt only when one of the
    // remember keys above changes.
    val includeCardState = rememberIncludeCardState(includeRows)

    val focusManager = LocalFocusManager.current

    // BoxWithConstraints reads the width actually given to this composable rather than the
    // device configuration; at 720.dp and above the form uses its wide layout.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // maxWidth is the width given to this composable, not the screen width. For example,
        // 800.dp gives the wide layout and 700.dp the narrow one.
        val isWide = maxWidth >= 720.dp

        // The 680.dp maximum width is added to the Surface modifier only in the narrow layout. The
        // wide layout gets an empty Modifier instead.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .then(if (!isWide) Modifier.widthIn(max = 680.dp) else Modifier),
            color = colors.background,
        ) {
            // Every piece of state goes down as a read lambda plus a setter. Ownership stays here,
            // and the child gets the current value whenever it calls the lambda.
            ReporterRootContent(
                focusManager = focusManager,
                onCancel = onCancel,
                isWide = isWide,
                title = { title },
                onTitleChange = { title = it },
                description = { description },
                onDescriptionChange = { description = it },
                annotationState = annotationState,
                annotatedBitmap = { annotatedBitmap },
                onAnnotatedSaved = { annotatedBitmap = it },
                onAnnotatedCleared = { annotatedBitmap = null },
                showAnnotator = { showAnnotator },
                onShowAnnotator = { showAnnotator = it },
                capture = capture,
                scope = scope,
                includeRows = includeRows,
                includeCardState = includeCardState,
                onSubmit = onSubmit,
                onDraft = onDraft,
                confirmDiscard = { showConfirmDiscard },
                onShowConfirmDiscard = { showConfirmDiscard = it },
                isSubmitting = { isSubmitting },
                onSubmittingChange = { isSubmitting = it },
                showSuccess = { showSuccess },
                onShowSuccess = { showSuccess = it },
                selectedTargets = { selectedTargets },
                onSelectedTargetsChange = { selectedTargets = it },
                uiTree = uiTree,
                reactTree = reactTree,
            )
        }
    }
}

/**
 * The form: the screenshot (tap to annotate), title, description and what to include, the
 * screenshot beside the fields when wide. Space is left at the bottom for the send bar.
 */
@Composable
internal fun ReporterFormContent(
    isWide: Boolean,
    title: MutableState<String>,
    description: MutableState<String>,
    titleError: MutableState<Boolean>,
    capture: ScreenshotCapture.CaptureResult,
    annotated: Bitmap?,
    onAnnotate: () -> Unit,
    includeRows: List<IncludeRowSpec>,
    includeCardState: IncludeCardState,
    onCancel: () -> Unit,
) {
    val colors = ThemeTokens.ThemeColors
    // One TextFieldColors instance is built here and shared by the title and description fields,
    // so both use the same accent, outline and text colours.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.text, unfocusedTextColor = colors.text,
        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.outline,
        focusedLabelColor = colors.accent, unfocusedLabelColor = colors.textSecondary,
    )
    // Defined once so that the wide and narrow branches show the same three composables, only
    // arranged differently. Editing the title also clears titleError, so the "Title is required"
    // message goes away on the first keystroke.
    val fields: @Composable () -> Unit = {
        ReporterTitleField(title.value, { title.value = it; titleError.value = false }, titleError.value, fieldColors)
        ReporterDescriptionField(description.value, { description.value = it }, fieldColors)
        IncludeCard(includeRows, includeCardState)
    }
    // verticalScroll comes before the padding, so the padding scrolls along with the content. The
    // extra 80.dp at the bottom keeps the last fields from ending up under the send bar.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel) { Text("Cancel", color = colors.danger) }
            Text("REPORT A PROBLEM", color = colors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
        }
        if (isWide) {
            // Equal weights split the row in half, screenshot on the left and fields on the right,
            // with 16.dp between them.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.weight(1f)) { ScreenshotThumbnail(capture.bitmap, annotated, onAnnotate) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) { fields() }
            }
        } else {
            ScreenshotThumbnail(capture.bitmap, annotated, onAnnotate)
            fields()
        }
    }
}

/**
 * The supporting text and error styling appear only while isError is true. The caller's
 * onValueChange is the place that resets the error.
 */
@Composable
private fun ReporterTitleField(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    colors: TextFieldColors,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Title") },
        supportingText = if (isError) { { Text("Title is required") } } else null,
        isError = isError,
        singleLine = true,
        colors = colors,
    )
}

@Composable
private fun ReporterDescriptionField(
    value: String,
    onValueChange: (String) -> Unit,
    colors: TextFieldColors,
) {
    // The height grows with the text from 96.dp up to 240.dp. The field is not singleLine, so
    // Enter inserts a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = 240.dp),
        label = { Text("Description") },
        colors = colors,
    )
}

/** Screenshot preview (the annotated one when present) that opens the annotator on tap. */
@Composable
private fun ScreenshotThumbnail(original: Bitmap, annotated: Bitmap?, onClick: () -> Unit) {
    // This reads the device's smallest screen width rather than the width given to the form. The
    // thumbnail height (320.dp from 600 up, otherwise 160.dp) can therefore disagree with isWide,
    // for example on a phone in landscape.
    val thumbnailHeight = if (LocalConfiguration.current.smallestScreenWidthDp >= 600) 320.dp else 160.dp
    val accent = ThemeTokens.ThemeColors.accent
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "SCREENSHOT · TAP TO ANNOTATE",
            style = TextStyle(
                color = ThemeTokens.ThemeColors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.6.sp,
            ),
        )
        // The clickable label and the contentDescription carry the same text, so accessibility
        // services announce both the element and its action.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(thumbnailHeight)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .drawBehind {
                    drawRect(
                        color = ThemeTokens.ThemeColors.accent.copy(alpha = 0.25f),
                        topLeft = Offset(0f, size.height),
                        size = Size(size.width, 2f),
                    )
                }
                .clickable(
                    onClickLabel = "Annotate screenshot, double-tap to open editor",
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { contentDescription = "Annotate screenshot, double-tap to open editor" },
        ) {
            // The annotated bitmap replaces the original once one exists. Crop fills the
            // fixed-height box and trims whatever overflows, so the preview can hide the edges of
            // the screenshot.
            Image(
                bitmap = (annotated ?: original).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A small translucent badge pinned to the top-end corner, drawn over the image because
            // it comes later in the Box.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeTokens.ThemeColors.surface.copy(alpha = 0.8f))
                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("\u2922", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Recursive with no depth limit, so a very deep tree uses one stack frame per level. A leaf
 * returns 1.
 */
private fun countNodes(root: Root): Int =
    1 + root.children.sumOf { countNodes(it) }

/**
 * Writes one line per node, indented two spaces per depth level: the type alone, or "name (type)"
 * when componentName is set, then " [sensitive]" when flagged, then the bounds rounded to whole
 * numbers. Example: depth 1, type View, no name, rect 10.4, 20, 100, 50 gives "  View (10,20
 * 100x50)".
 */
private fun appendTree(root: Root, depth: Int, out: StringBuilder) {
    val pad = "  ".repeat(depth)
    val name = root.componentName?.let { "$it (${root.componentType})" } ?: root.componentType
    val sensitive = if (root.sensitive == true) " [sensitive]" else ""
    val r = root.rect
    out.append(pad)
        .append(name)
        .append(sensitive)
        .append(' ').append("(%.0f,%.0f %.0fx%.0f)".format(r.x, r.y, r.width, r.height)).append('\n')
    // Children follow their parent line in pre-order, so a subtree is contiguous in the output and
    // ordered as in root.children.
    for (c in root.children) appendTree(c, depth + 1, out)
}
