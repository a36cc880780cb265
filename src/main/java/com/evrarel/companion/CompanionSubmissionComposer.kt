/*
 * Turns a reporter's choices into one JSON ReportEnvelope plus three binary parts. The screenshot
 * is PNG-encoded off the caller's thread, each part is hashed with SHA-256 and described as an
 * Attachment, and the envelope's capture flags, context and payload follow the Inputs toggles. The
 * activity, the shared log and network buffers, and the current EvraRel config and user are all
 * read at submit time. The envelope and parts then go to a ReportSubmitter built for that one
 * call.
 */
package com.evrarel.companion

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import com.evrarel.EvraRel
import com.evrarel.capture.isoTimestamp
import com.evrarel.capture.sharedLogBuffer
import com.evrarel.capture.sharedNetworkBuffer
import com.evrarel.config.ReportResult
import com.evrarel.outbox.JSONLOutbox
import com.evrarel.protocol.generated.App
import com.evrarel.protocol.generated.Attachment
import com.evrarel.protocol.generated.CaptureControl
import com.evrarel.protocol.generated.Captures
import com.evrarel.protocol.generated.Context as EnvelopeContext
import com.evrarel.protocol.generated.Device
import com.evrarel.protocol.generated.FormFactor
import com.evrarel.protocol.generated.Kind
import com.evrarel.protocol.generated.Name
import com.evrarel.protocol.generated.Payload
import com.evrarel.protocol.generated.Platform
import com.evrarel.protocol.generated.ProtocolVersion
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.ReportEnvelope
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.SDK
import com.evrarel.protocol.generated.ScreenSize
import com.evrarel.protocol.generated.UITree
import com.evrarel.protocol.generated.User
import com.evrarel.transport.ReportSubmitter
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the [ReportEnvelope] of a report (the capture, what the reporter chose to include, the
 * device and app) with its parts (screenshot, title, description) and submits it through
 * [ReportSubmitter], which queues it in the outbox when ingest can't take it now.
 */
object CompanionSubmissionComposer {
    /**
     * What the reporter picked: logs, includeNetwork and includeMetadata gate those sections, a
     * null uiTree marks the UI tree excluded, and extra, reactTreeJson and targets pass into the
     * payload.
     */
    data class Inputs(
        val activity: Activity,
        val screenshot: Bitmap,
        val title: String,
        val description: String,
        val logs: Boolean,
        val includeNetwork: Boolean,
        val includeMetadata: Boolean,
        val uiTree: UITree?,
        val extra: String?,
        val reactTreeJson: String?,
        val targets: List<ReportTarget>,
    )

    /**
     * ignoreUnknownKeys lets reactTreeJson carry fields that ReactTree lacks, and encodeDefaults
     * false leaves properties at their default values out of the encoded envelope.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** Cancelled("kill_switch") when the SDK is not started; a terminal ingest answer throws. */
    suspend fun submit(inputs: Inputs): ReportResult {
        val config = EvraRel.getCurrentConfig() ?: return ReportResult.Cancelled("kill_switch")
        val activity = inputs.activity
        // One id serves as reportID in the envelope and is handed to the submitter both as a
        // string and as the UUID.
        val reportId = UUID.randomUUID()
        // Encoding a full-window bitmap is CPU work, so it runs on Dispatchers.Default.
        val png = withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { inputs.screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        // Attachments refer to these names through partName. Title and description go as UTF-8,
        // which is Kotlin's default for toByteArray.
        val parts = listOf(
            part("screenshot", "screenshot.png", "image/png", png),
            part("title", "title.txt", "text/plain", inputs.title.toByteArray()),
            part("description", "description.txt", "text/plain", inputs.description.toByteArray()),
        )
        val attachments = parts.map {
            // Only the screenshot part gets pixel dimensions and Kind.Screenshot, and the text
            // parts carry null width and height.
            val image = it.name == "screenshot"
            Attachment(
                byteLength = it.data.size.toDouble(),
                contentType = it.contentType,
                height = if (image) inputs.screenshot.height.toDouble() else null,
                kind = if (image) Kind.Screenshot else Kind.Other,
                partName = it.name,
                sha256 = it.sha256Hex,
                width = if (image) inputs.screenshot.width.toDouble() else null,
            )
        }
        // Insertion order fixes the order of the included and excluded lists. With no UI tree,
        // logs on, network off and metadata on, included is screenshot, logs, metadata and
        // excluded is uiTree, network. The screenshot is always included.
        val toggles = linkedMapOf(
            "screenshot" to true,
            "uiTree" to (inputs.uiTree != null),
            "logs" to inputs.logs,
            "network" to inputs.includeNetwork,
            "metadata" to inputs.includeMetadata,
        )
        val metrics = activity.resources.displayMetrics
        // Infix and binds tighter than ==, so the mode type bits are masked before the TV
        // comparison. tv then picks formFactor and platform.
        val tv = activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        val user = EvraRel.getCurrentUser()
        // Model and route appear only with includeMetadata, while locale, OS version, density,
        // screen size and timezone always go. An unparseable reactTreeJson becomes a null
        // reactTree instead of failing the report, and an empty target list becomes null.
        val envelope = ReportEnvelope(
            attachments = attachments,
            captureControl = CaptureControl(
                excluded = toggles.filterValues { !it }.keys.toList(),
                included = toggles.filterValues { it }.keys.toList(),
            ),
            captures = Captures(focus = false, logs = inputs.logs, network = inputs.includeNetwork, screenshot = true, uiTree = inputs.uiTree != null),
            context = EnvelopeContext(
                app = App(
                    name = activity.applicationInfo.loadLabel(activity.packageManager).toString(),
                    version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "unknown",
                ),
                device = Device(
                    locale = Locale.getDefault().toLanguageTag(),
                    model = if (inputs.includeMetadata) Build.MODEL else null,
                    os = "Android",
                    osVersion = Build.VERSION.RELEASE,
                    pixelRatio = metrics.density.toDouble(),
                    screenSize = ScreenSize(height = metrics.heightPixels.toDouble(), width = metrics.widthPixels.toDouble()),
                    timezone = TimeZone.getDefault().id,
                ),
                route = if (inputs.includeMetadata) activity.javaClass.name else null,
            ),
            payload = Payload(
                extra = inputs.extra,
                logs = if (!inputs.logs) null else JsonArray(sharedLogBuffer.snapshot().map {
                    // Each log entry becomes an object of timestamp, level, tag and message, and
                    // the logs section is null, not empty, when logs are off.
                    buildJsonObject { put("timestamp", it.timestamp); put("level", it.level); put("tag", it.tag); put("message", it.message) }
                }),
                network = if (!inputs.includeNetwork) null else
                    json.encodeToJsonElement(ListSerializer(com.evrarel.capture.NetworkRingBuffer.Entry.serializer()), sharedNetworkBuffer.snapshot()) as JsonArray,
                reactTree = inputs.reactTreeJson?.let { runCatching { json.decodeFromString(ReactTree.serializer(), it) }.getOrNull() },
                reportTarget = inputs.targets.ifEmpty { null },
                uiTree = inputs.uiTree,
            ),
            protocolVersion = ProtocolVersion.The10,
            reporter = User(displayName = user?.displayName, email = user?.email, id = user?.id),
            reportID = reportId.toString(),
            sdk = SDK(
                formFactor = if (tv) FormFactor.Tv else FormFactor.Phone,
                name = Name.EvrarelAndroid,
                platform = if (tv) Platform.Androidtv else Platform.Android,
                version = config.release ?: EvraRel.SDK_VERSION,
            ),
            submittedAt = isoTimestamp(),
        )
        // The envelope goes as UTF-8 JSON bytes alongside the binary parts.
        val envelopeBytes = json.encodeToString(ReportEnvelope.serializer(), envelope).toByteArray()
        // A new submitter and outbox are made for each report, on the application context, which
        // outlives the activity.
        return ReportSubmitter(config, JSONLOutbox(activity.applicationContext))
            .submit(envelopeBytes, reportId.toString(), parts, reportId)
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, 64 characters in all; %02x on a
     * negative byte adds 256, so -1 gives ff.
     */
    private fun part(name: String, filename: String, contentType: String, data: ByteArray) =
        ReportSubmitter.Attachment(name, filename, contentType, data,
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) })
}
