package com.evrarel.rn

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.facebook.fbreact.specs.NativeEvraRelSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.UIManagerHelper
import com.evrarel.EvraRel
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.companion.CompanionCaptureBridge
import com.evrarel.companion.CompanionState
import com.evrarel.companion.RelayWSClient
import com.evrarel.config.Environment
import com.evrarel.config.ReportResult
import com.evrarel.config.EvraRelConfig
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * React Native bridge for the EvraRel SDK.
 *
 * Subclasses the codegen-generated `NativeEvraRelSpec`. The spec's
 * `configure()`, `setExtra()`, and `openReporter()` are implemented to route into
 * the native `EvraRel` singleton.
 */
// Fail-fast pattern in `configure()` (rethrow JSApplicationIllegalArgumentException
// but swallow other Throwables) — required fields throw, other errors are only
// logged. The other void methods use `txGuardVoid` (swallow everything) since
// they have no error channel.
@ReactModule(name = EvraRelModule.NAME)
class EvraRelModule(private val reactContext: ReactApplicationContext) : NativeEvraRelSpec(reactContext) {

  companion object {
    const val NAME = "EvraRel"

    const val REJECT_CAPTURE_DISABLED = "capture_disabled"

    const val REJECT_NO_ACTIVITY = "no_activity"

    const val REJECT_OPEN_REPORTER_FAILED = "open_reporter_failed"

    // Events emitted to the JS companion orchestrator.
    const val COMPANION_STATE_EVENT = "evrarel.companion.state"

    const val COMPANION_PAIR_URL_EVENT = "evrarel.companion.pairUrl"

    /**
     * Fires on a new `report.requested`; JS resolves its `appState.extra`,
     * calls `attachReactTree`, then `signalCompanionReportRequestReady`.
     * The payload is the `correlationId`.
     */
    const val COMPANION_REPORT_REQUESTED_EVENT =
      "evrarel.companion.reportRequested"

    // JS-facing names for the companion connection states.
    internal fun CompanionState.toRnString(): String = when (this) {
      CompanionState.Unpaired -> "unpaired"
      CompanionState.Paired -> "paired"
      CompanionState.ReportInProgress -> "report_in_progress"
      CompanionState.PhoneDisconnected -> "phone_disconnected"
    }
  }

  /** Set once `ReporterResolverInstaller.create` has succeeded. */
  @Volatile
  private var resolverInstalled: Boolean = false

  /**
   * Missing and null keys both give null, so callers treat them the same.
   */
  private fun ReadableMap.takeIfHasString(key: String): String? =
    if (hasKey(key) && !isNull(key)) getString(key) else null

  /** Swallow + log every Throwable. */
  private inline fun txGuardVoid(api: String, body: () -> Unit) {
    try {
      body()
    } catch (t: Throwable) {
      Log.w("EvraRel.rn", "guarded exception in $api: ${t.message}")
    }
  }

  /// Required-field variant of `txGuardVoid` — rethrow
  /// `JSApplicationIllegalArgumentException` (so JS `try/catch` sees a real
  /// reject) but still swallow / log other Throwables.
  private inline fun txGuardSurface(api: String, body: () -> Unit) {
    try {
      body()
    } catch (e: JSApplicationIllegalArgumentException) {
      // Rethrown so the bridge surfaces it to JS; everything else is only logged.
      throw e
    } catch (t: Throwable) {
      Log.w("EvraRel.rn", "guarded exception in $api: ${t.message}")
    }
  }

  // ---- Test accessors -------------------------------------------------------

  /**
   * Companion-side WS client. Non-null while the companion is running, i.e.
   * after `startCompanion()` and before `stopCompanion()`.
   */
  @Volatile
  private var companionClient: RelayWSClient? = null

  /**
   * Main-thread scope running the companion state and pair-URL collectors.
   */
  private val companionScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  @Volatile
  private var companionStateJob: Job? = null

  @Volatile
  private var companionPairUrlJob: Job? = null

  @Volatile
  private var companionCollectorsInstalled: Boolean = false

  internal fun hasCompanionClientForTesting(): Boolean = companionClient != null

  /** Test accessor: returns the live client so tests can simulate inbound frames. */
  internal fun companionClientForTesting(): RelayWSClient? = companionClient

  // ---- Methods --------------------------------------------------------------

  @ReactMethod
  override fun configure(opts: ReadableMap) {
    txGuardSurface("configure") {
      // Missing and explicit-null apiKey both throw; txGuardSurface rethrows this type so JS sees
      // the rejection.
      val apiKey = opts.takeIfHasString("apiKey")
        ?: throw com.facebook.react.bridge.JSApplicationIllegalArgumentException(
          "configure: required field 'apiKey' missing"
        )
      val sdkVersion = opts.takeIfHasString("sdkVersion") ?: EvraRel.SDK_VERSION
      // appId and sdkKey are both filled with the apiKey, and environment is always production here.
      val config = EvraRelConfig(
        appId = apiKey,
        sdkKey = apiKey,
        environment = Environment.production,
        release = sdkVersion,
      )
      val ctx: Context = reactContext.applicationContext
      EvraRel.start(ctx, config)
      installPresenterResolverIfNeeded()
    }
  }

  @ReactMethod
  override fun openReporter(promise: Promise) {
    // Rejects before the resolver install or any coroutine starts, so nothing runs if configure()
    // has not started the SDK.
    if (!EvraRel.captureGate) {
      promise.reject(
        REJECT_CAPTURE_DISABLED,
        "EvraRel not started (captureGate=false). Call configure() first.",
      )
      return
    }
    installPresenterResolverIfNeeded()
    // A fresh MainScope per call; it is never cancelled here, so the coroutine runs until open()
    // returns or throws.
    val scope = kotlinx.coroutines.MainScope()
    scope.launch {
      try {
        val result = withContext(Dispatchers.Main) { EvraRel.report.open() }
        val map = Arguments.createMap()
        when (val r = result) {
          is ReportResult.Submitted -> {
            map.putString("status", "submitted")
            map.putString("reportId", r.reportId.toString())
          }
          is ReportResult.Queued -> {
            map.putString("status", "queued")
            map.putString("reportId", r.reportId.toString())
          }
          is ReportResult.Cancelled -> {
            map.putString("status", "cancelled")
            map.putString("reason", r.reason)
          }
        }
        promise.resolve(map)
      } catch (e: Throwable) {
        // Any throwable from open(), including cancellation, rejects the promise, so it always
        // settles once the coroutine ends.
        promise.reject(REJECT_OPEN_REPORTER_FAILED, e.message, e)
      }
    }
  }

  @ReactMethod
  override fun setExtra(value: String) {
    txGuardVoid("setExtra") {
      // An empty string clears the stored extra instead of storing an empty value.
      if (value.isEmpty()) {
        EvraRel.clearExtra()
      } else {
        EvraRel.setExtra(value)
      }
    }
  }

  /**
   * Push a JS-serialized React tree (`ReactTree`) into the native singleton.
   *
   * Empty string clears any previously-seeded tree.
   */
  @ReactMethod
  override fun attachReactTree(treeJson: String) {
    txGuardVoid("attachReactTree") {
      if (treeJson.isEmpty()) {
        EvraRel.detachReactTree()
      } else {
        EvraRel.attachReactTree(treeJson)
      }
    }
  }

  @ReactMethod
  override fun registerSensitiveRect(viewTag: Double, rect: ReadableMap) {
    // Resolve the view on the UI thread and mark it sensitive.
    UiThreadUtil.runOnUiThread {
      // Converted to Int because the spec passes the tag as a JS number (Double).
      val tag = viewTag.toInt()
      txGuardVoid("registerSensitiveRect") {
        val uiManager = UIManagerHelper.getUIManagerForReactTag(reactContext, tag)
        val view = uiManager?.resolveView(tag)
        // An unknown tag, or no UIManager for it, is ignored silently.
        if (view != null) {
          EvraRel.markSensitive(view)
        }
      }
    }
  }

  // ---- Companion capture pipeline state -----------------------------------

  /**
   * Per-`correlationId` cache populated by `captureProvider`, consumed by
   * `submitProvider`. Entries are removed when the submit picks them up and
   * the whole cache is cleared on `startCompanion()` / `stopCompanion()`.
   */
  private val companionCaptureStash = java.util.concurrent.ConcurrentHashMap<String, CompanionCapture>()

  /**
   * Per-`correlationId` one-shot signal — `awaitJsReactTreeAttach` registers a
   * deferred here; `signalCompanionReportRequestReady(correlationId)` from the
   * JS dispatcher fires it so the capture flow can proceed to walk the live
   * view tree once `appState.extra` has been seeded. Bounded by the 250ms
   * deadline inside `awaitJsReactTreeAttach`.
   */
  private val pendingReactTreeAttachSignals = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<Unit>>()

  // ---- Companion lifecycle -------------------------------------------------

  /**
   * Open the Companion WebSocket and install the capture + submit bridge
   * providers in [CompanionCaptureBridge].
   *
   * Calling it while a client is already running is a no-op (logged).
   */
  @ReactMethod
  override fun startCompanion() {
    txGuardVoid("startCompanion") {
      // A running client is left as it is; only stopCompanion() clears it for a new start.
      if (companionClient != null) {
        android.util.Log.i(
          "EvraRel.rn",
          "startCompanion ignored — already running; call stopCompanion() first",
        )
        return@txGuardVoid
      }

      // Wire frame collectors first so the very first state emit after
      // `client.start()` reaches the JS orchestrator. Idempotent via the
      // `companionCollectorsInstalled` flag.
      installCompanionCollectorsIfNeeded()

      // Providers and stash are reset before the new client exists, so nothing from an earlier
      // session reaches it.
      CompanionCaptureBridge.__captureProvider = null
      CompanionCaptureBridge.__submitProvider = null
      companionCaptureStash.clear()

      val client = RelayWSClient(okhttp3.OkHttpClient())
      companionClient = client

      // Providers are installed before client.start() so a request arriving right after connect
      // finds them.
      installCompanionBridgeProviders()

      client.start()
      android.util.Log.i("EvraRel.rn", "startCompanion: connected")
    }
  }

  /**
   * Stop the WebSocket, clear the bridge providers and drop any stashed
   * captures. The state + pairUrl collectors keep running.
   */
  @ReactMethod
  override fun stopCompanion() {
    txGuardVoid("stopCompanion") {
      // stop() is skipped when no client exists, so calling stopCompanion twice is harmless.
      companionClient?.stop()
      companionClient = null
      CompanionCaptureBridge.__captureProvider = null
      CompanionCaptureBridge.__submitProvider = null
      companionCaptureStash.clear()
    }
  }

  // ---- Capture pipeline helpers --------------------------------------------

  /**
   * Assembled envelope with no screenshot and no UI tree, returned when the
   * capture cannot run or fails.
   */
  private fun emptyAssembledPayload(correlationId: String): CompanionCaptureBridge.AssembledPayload {
    // logs stays true even in the empty envelope; every other toggle and count is false or
    // zero.
    val toggles = com.evrarel.protocol.generated.ReportAssembledToggles(
      screenshot = false,
      logs = true,
      network = false,
      metadata = false,
      uiTree = false,
    )
    val counts = com.evrarel.protocol.generated.ReportAssembledCounts(
      logs = 0L,
      network = 0L,
      uiTreeNodes = 0L,
    )
    val payload = com.evrarel.protocol.generated.ReportAssembled(
      correlationId = correlationId,
      counts = counts,
      mime = "image/png",
      size = 0L,
      toggles = toggles,
    )
    return CompanionCaptureBridge.AssembledPayload(
      assembled = payload,
      pngBytes = byteArrayOf(),
    )
  }

  /**
   * Try WebP-lossy 85 (API 30+), then WebP 85, then JPEG 85, and return the
   * first encoding that is smaller than the original PNG; otherwise keep the
   * PNG. Returns the chosen bytes + the matching MIME string.
   */
  private fun reencodeScreenshot(bitmap: Bitmap, fallbackPng: ByteArray): Pair<ByteArray, String> {
    // WEBP_LOSSY exists only from API 30 (R); older devices go straight to the deprecated WEBP
    // format.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val webpLossy = runCatching {
        ByteArrayOutputStream().use { out ->
          if (bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 85, out)) out.toByteArray() else null
        }
      }.getOrNull()
      // Each candidate is kept only if strictly smaller than the PNG, e.g. a 400 KB WebP beats a
      // 1.2 MB PNG, but an equal size keeps the PNG.
      if (webpLossy != null && webpLossy.size < fallbackPng.size) {
        return webpLossy to "image/webp"
      }
    }
    val webpLossless = runCatching {
      @Suppress("DEPRECATION")
      ByteArrayOutputStream().use { out ->
        if (bitmap.compress(Bitmap.CompressFormat.WEBP, 85, out)) out.toByteArray() else null
      }
    }.getOrNull()
    if (webpLossless != null && webpLossless.size < fallbackPng.size) {
      return webpLossless to "image/webp"
    }
    val jpeg = runCatching {
      ByteArrayOutputStream().use { out ->
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) out.toByteArray() else null
      }
    }.getOrNull()
    if (jpeg != null && jpeg.size < fallbackPng.size) {
      return jpeg to "image/jpeg"
    }
    return fallbackPng to "image/png"
  }

  /**
   * gzip-compress the UITree JSON, encoded without default values.
   */
  private fun gzipUITree(tree: com.evrarel.protocol.generated.UITree): ByteArray {
    val json = kotlinx.serialization.json.Json {
      encodeDefaults = false
    }.encodeToString(com.evrarel.protocol.generated.UITree.serializer(), tree)
      .toByteArray(Charsets.UTF_8)
    // The GZIP stream is closed inside use() before toByteArray(), so its trailer is written;
    // reading earlier would give truncated gzip.
    return ByteArrayOutputStream().use { out ->
      GZIPOutputStream(out).use { gz -> gz.write(json) }
      out.toByteArray()
    }
  }

  /**
   * Uses the same encodeDefaults=false settings as gzipUITree so bytesRaw matches the input that
   * was compressed.
   */
  private fun rawUITreeJsonSize(tree: com.evrarel.protocol.generated.UITree): Long {
    val json = kotlinx.serialization.json.Json {
      encodeDefaults = false
    }.encodeToString(com.evrarel.protocol.generated.UITree.serializer(), tree)
      .toByteArray(Charsets.UTF_8)
    return json.size.toLong()
  }

  private fun countUITreeNodes(tree: com.evrarel.protocol.generated.UITree): Long {
    // Counts every node including the root, e.g. a root with two leaf children gives 3.
    fun walk(node: com.evrarel.protocol.generated.Root): Long {
      var n = 1L
      for (c in node.children) n += walk(c)
      return n
    }
    return walk(tree.root)
  }

  /**
   * Test accessor — `true` iff [CompanionCaptureBridge] has both capture
   * and submit providers installed.
   */
  internal fun hasCompanionProvidersInstalledForTesting(): Boolean =
    CompanionCaptureBridge.__captureProvider != null &&
      CompanionCaptureBridge.__submitProvider != null

  // ---- Companion RN methods (per-Report handshake) -----------------------

  /**
   * JS dispatcher signals it has finished seeding `appState.extra` + the
   * React tree (or the boot timeout in JS expired). Resolves the per-
   * `correlationId` deferred so `captureProvider` advances.
   */
  @ReactMethod
  override fun signalCompanionReportRequestReady(correlationId: String) {
    // remove() makes the signal one-shot: a second call for the same correlationId, or one after
    // the wait timed out, returns here without effect.
    val deferred = pendingReactTreeAttachSignals.remove(correlationId) ?: return
    deferred.complete(Unit)
  }

  /**
   * Awaits a one-shot signal from the JS handler. Returns after either the
   * JS handler resolves or the 250ms timeout expires. RN's
   * `RCTDeviceEventEmitter` has no completion-callback API so we rendezvous
   * via the [signalCompanionReportRequestReady] @ReactMethod. If the host
   * has no listener registered (deferred never completes), the timeout
   * fires and we proceed with whatever `extra` was already seeded.
   */
  private fun awaitJsReactTreeAttach(correlationId: String) {
    val deferred = kotlinx.coroutines.CompletableDeferred<Unit>()
    // The deferred is registered before the event is emitted, so a JS reply that arrives
    // immediately still finds it.
    pendingReactTreeAttachSignals[correlationId] = deferred
    val ctx = reactApplicationContext
    val emitter = ctx.getJSModule(
      com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
    )
    emitter.emit(COMPANION_REPORT_REQUESTED_EVENT, correlationId)
    // Blocks the calling thread for at most 250ms; a late signal after the timeout finds no entry
    // in the map and is ignored by signalCompanionReportRequestReady.
    kotlinx.coroutines.runBlocking {
      kotlinx.coroutines.withTimeoutOrNull(250L) { deferred.await() }
    }
    // Removing the entry here covers the timeout path; on the signal path it is already gone, and
    // removing a missing key does nothing.
    pendingReactTreeAttachSignals.remove(correlationId)
  }

  /**
   * Install the closures that drive the Companion capture and submit flows.
   * Three steps inside `captureProvider`:
   *   1. JS round-trip — emit `COMPANION_REPORT_REQUESTED_EVENT`, await
   *      `signalCompanionReportRequestReady` (250ms timeout).
   *   2. Capture pipeline — sensitive rects → screenshot bitmap → UI tree.
   *   3. Pending-attachment drain → encode → stash → return envelope.
   */
  private fun installCompanionBridgeProviders() {
    val rn = this
    CompanionCaptureBridge.__captureProvider = captureProvider@{ correlationId ->
      val activity: android.app.Activity = rn.reactContext.currentActivity
        ?: run {
          android.util.Log.w(
            "EvraRel.rn",
            "companion captureProvider: no foreground activity; emitting empty assembled",
          )
          return@captureProvider rn.emptyAssembledPayload(correlationId)
        }

      val result = runCatching {
        rn.awaitJsReactTreeAttach(correlationId)
        val rects: List<android.graphics.Rect> =
          com.evrarel.capture.SensitiveRectRegistry.collectInWindowCoords(activity)
        val captureResult = kotlinx.coroutines.runBlocking {
          com.evrarel.capture.ScreenshotCapture.captureBeforeReporter(
            activity = activity,
            sensitiveRectsInWindowCoords = rects,
          )
        }
        // This return leaves the whole provider from inside runCatching, so nothing is stashed for
        // this correlationId and a later submit gets "no_capture".
        if (captureResult == null) {
          return@captureProvider rn.emptyAssembledPayload(correlationId)
        }

        val uiTree = com.evrarel.capture.UITreeCapture.captureForActivity(activity)

        // Attachments are consumed after the screenshot and UI tree, so whatever JS seeded during
        // the wait above is included; empty strings are stored as null.
        val (extra, reactTreeJson) = com.evrarel.EvraRel.consumePendingAttachments()
        // The stash is written before encoding; if encoding throws, the envelope is empty but the
        // entry stays until a submit or start/stopCompanion clears it.
        rn.companionCaptureStash[correlationId] = CompanionCapture(
          capture = captureResult,
          uiTree = uiTree,
          hostExtra = extra?.takeIf { it.isNotEmpty() },
          hostReactTreeJson = reactTreeJson?.takeIf { it.isNotEmpty() },
        )

        // The original PNG stays in the stash; only the wire copy is re-encoded.
        val (wireBytes, wireMime) = rn.reencodeScreenshot(captureResult.bitmap, captureResult.pngBytes)

        // A gzip failure drops only the tree metadata and bytes from the envelope; hasUiTree still
        // reflects whether a tree was captured.
        val gzipTree = uiTree?.let {
          runCatching { rn.gzipUITree(it) }
            .onFailure { android.util.Log.w("EvraRel.rn", "companion gzipUITree failed: ${it.message}") }
            .getOrNull()
        }
        val uiTreeNodes = uiTree?.let { rn.countUITreeNodes(it) } ?: 0L
        val rawUITreeBytes = uiTree?.let { rn.rawUITreeJsonSize(it) } ?: 0L

        val toggles = com.evrarel.protocol.generated.ReportAssembledToggles(
          screenshot = true,
          logs = true,
          network = true,
          metadata = true,
          uiTree = uiTree != null,
        )
        val counts = com.evrarel.protocol.generated.ReportAssembledCounts(
          logs = 0L,
          network = 0L,
          uiTreeNodes = uiTreeNodes,
        )
        val uiTreeMeta = gzipTree?.let {
          com.evrarel.protocol.generated.ReportAssembledTree(
            gzippedSize = it.size.toLong(),
            nodeCount = uiTreeNodes,
            rawSize = rawUITreeBytes,
          )
        }
        val payload = com.evrarel.protocol.generated.ReportAssembled(
          correlationId = correlationId,
          counts = counts,
          mime = wireMime,
          size = wireBytes.size.toLong(),
          toggles = toggles,
          tree = uiTreeMeta,
        )
        CompanionCaptureBridge.AssembledPayload(
          assembled = payload,
          pngBytes = wireBytes,
          gzippedTreeBytes = gzipTree,
        )
      }
      // Any throwable from the pipeline, including a failed wait or capture, falls back to the
      // empty envelope rather than reaching the bridge.
      result.getOrElse { e ->
        android.util.Log.w(
          "EvraRel.rn",
          "companion captureProvider threw: ${e.javaClass.simpleName}: ${e.message}",
        )
        rn.emptyAssembledPayload(correlationId)
      }
    }

    CompanionCaptureBridge.__submitProvider = submitProvider@{ submit, screenshotBytes ->
      val activity: android.app.Activity = rn.reactContext.currentActivity
        ?: return@submitProvider CompanionCaptureBridge.SubmitResult.Err(REJECT_NO_ACTIVITY)

      // remove() makes each capture usable by exactly one submit; a second submit for the same
      // correlationId gets "no_capture".
      val capture = rn.companionCaptureStash.remove(submit.correlationId)
        ?: return@submitProvider CompanionCaptureBridge.SubmitResult.Err("no_capture")

      // decodeByteArray returns null for bytes it cannot decode, including an empty array, which
      // falls through to the captured bitmap.
      val bitmap: android.graphics.Bitmap = runCatching {
        android.graphics.BitmapFactory.decodeByteArray(screenshotBytes, 0, screenshotBytes.size)
      }.getOrNull() ?: capture.capture.bitmap

      val reportTarget = submit.reportTarget
      val targets: List<com.evrarel.protocol.generated.ReportTarget> =
        if (reportTarget == null) {
          emptyList()
        } else {
          val uiTree = capture.uiTree
          if (uiTree == null) {
            emptyList()
          } else {
            // reportTarget.point is read as [x, y]; a point with fewer than two entries throws
            // here, outside any runCatching in this provider.
            val point = com.evrarel.capture.FindPathAt.Point(
              x = reportTarget.point[0],
              y = reportTarget.point[1],
            )
            val reactTree: com.evrarel.protocol.generated.ReactTree? =
              capture.hostReactTreeJson
                ?.takeIf { it.isNotEmpty() }
                ?.let { json ->
                  runCatching {
                    // ignoreUnknownKeys lets a React tree with extra fields still decode; any
                    // decode failure just yields a null reactTree.
                    kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
                      .decodeFromString(
                        com.evrarel.protocol.generated.ReactTree.serializer(),
                        json,
                      )
                  }.getOrNull()
                }
            com.evrarel.capture.FindPathAt.reportTargetFor(
              uiTree = uiTree,
              reactTree = reactTree,
              point = point,
            )
          }
        }

      val inputs = com.evrarel.companion.CompanionSubmissionComposer.Inputs(
        activity = activity,
        screenshot = bitmap,
        title = submit.title,
        description = submit.description.text,
        logs = submit.includes.logs,
        includeNetwork = submit.includes.network,
        includeMetadata = submit.includes.metadata,
        uiTree = if (submit.includes.uiTree) capture.uiTree else null,
        extra = capture.hostExtra,
        reactTreeJson = capture.hostReactTreeJson,
        targets = targets,
      )
      val result = runCatching {
        com.evrarel.companion.CompanionSubmissionComposer.submit(inputs)
      }.getOrElse { e ->
        android.util.Log.w(
          "EvraRel.rn",
          "companion submitProvider threw: ${e.javaClass.simpleName}: ${e.message}",
        )
        return@submitProvider CompanionCaptureBridge.SubmitResult.Err("ingest_error")
      }
      // Queued counts as success, like Submitted; only Cancelled reports an error, carrying its
      // reason.
      when (result) {
        is com.evrarel.config.ReportResult.Submitted ->
          CompanionCaptureBridge.SubmitResult.Ok(result.reportId.toString())
        is com.evrarel.config.ReportResult.Queued ->
          CompanionCaptureBridge.SubmitResult.Ok(result.reportId.toString())
        is com.evrarel.config.ReportResult.Cancelled ->
          CompanionCaptureBridge.SubmitResult.Err(result.reason)
      }
    }
  }

  // ---- Companion event collectors (state + pairUrl) -------------------------

  /**
   * Install the state and pair-URL collectors once per module instance.
   * They forward every emission to JS and keep running after
   * `stopCompanion()`.
   */
  private fun installCompanionCollectorsIfNeeded() {
    // Set before launching, so a second call never starts duplicate collectors; the jobs run until
    // companionScope is cancelled.
    if (companionCollectorsInstalled) return
    companionCollectorsInstalled = true
    val emitter = reactApplicationContext.getJSModule(
      com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
    )
    companionStateJob = companionScope.launch {
      val flow = EvraRel.companion.state
      flow.collect { state ->
        android.util.Log.i("EvraRel.companion", "emit state=$state")
        emitter.emit(COMPANION_STATE_EVENT, state.toRnString())
      }
    }
    companionPairUrlJob = companionScope.launch {
      val flow = EvraRel.companion.pairUrl
      flow.collect { url ->
        android.util.Log.i("EvraRel.companion", "emit pairUrl=${if (url == null) "null" else "set"}")
        // A null URL is forwarded as is, so JS receives null when the pair URL is cleared.
        emitter.emit(COMPANION_PAIR_URL_EVENT, url)
      }
    }
  }

  /**
   * Lazily install the app-default reporter resolver, once per module.
   *
   * Reflection-loaded so the SDK doesn't carry a hard compile-time dependency
   * on `:evrarel-reporter-ui`. If the AAR isn't on the host's classpath the
   * install is skipped (logged) and `openReporter()` will fail.
   */
  private fun installPresenterResolverIfNeeded() {
    // A failed install leaves the flag false, so every configure() and openReporter() retries the
    // reflection.
    if (resolverInstalled) return
    try {
      val cls = Class.forName("com.evrarel.ui.ReporterResolverInstaller")
      // The constructor is made accessible so a non-public no-arg constructor can still be called.
      val constructor = cls.getDeclaredConstructor().apply { isAccessible = true }
      val installer = constructor.newInstance()
      // The activity on screen, when there is one: the installer's tracker starts from it.
      cls.getMethod("create", android.content.Context::class.java)
        .invoke(installer, reactContext.currentActivity ?: reactContext.applicationContext)
      // Set only after create() returns, so an exception inside create() also leads to a retry.
      resolverInstalled = true
    } catch (t: Throwable) {
      android.util.Log.w(
        "EvraRel.rn",
        "ReporterResolverInstaller not on classpath; openReporter will fail until the " +
          "host app depends on :evrarel-reporter-ui (${t.javaClass.simpleName}: ${t.message})",
      )
    }
  }

  /// Required by RN's NativeEventEmitter; listener bookkeeping happens on
  /// the JS side, so there is nothing to do here.
  @ReactMethod
  override fun addListener(eventName: String) {
    // no-op
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    // no-op — pairs with addListener above.
  }

  /** Stops the companion client and the collectors when the React context goes away. */
  override fun invalidate() {
    stopCompanion()
    companionScope.cancel()
    super.invalidate()
  }

  /**
   * Companion's per-report cache. Stashed by `captureProvider` (which has the
   * live `ScreenshotCapture.CaptureResult` bitmap), consumed by `submitProvider`
   * (which falls back to that bitmap when the submitted screenshot bytes can't
   * be decoded). Removed when the submit consumes it and cleared on
   * `startCompanion()` / `stopCompanion()`.
   */
  private data class CompanionCapture(
    val capture: ScreenshotCapture.CaptureResult,
    val uiTree: com.evrarel.protocol.generated.UITree?,
    val hostExtra: String?,
    val hostReactTreeJson: String?,
  )
}
