/*
 * Holds the SDK's process-wide state (config, user, capture gate, pending attachments) and the
 * coroutine scope used at startup. start validates the config, initialises SharedData, stores the
 * config and opens the gate under stateLock, then drains the outbox and installs reporter triggers
 * in the background. The public setters change state under the same lock and route any Throwable
 * to InternalLogger instead of throwing. kill closes the gate, clears config and user, runs the
 * teardown hook and cancels startup work. The nested report object tracks whether the reporter is
 * presenting and delegates open to an injected resolver.
 */
package com.evrarel

import android.content.Context
import android.view.View
import com.evrarel.companion.Companion
import com.evrarel.config.ReportResult
import com.evrarel.config.TXUser
import com.evrarel.config.EvraRelConfig
import com.evrarel.config.EvraRelConfigError
import com.evrarel.envelope.InternalLogger
import com.evrarel.outbox.JSONLOutbox
import com.evrarel.shared.SharedData
import com.evrarel.transport.ReportSubmitter
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object EvraRel {

    const val SDK_VERSION = "0.4.4"
    /**
     * setExtra keeps only the first 2000 characters, so a 2500-character value is stored as its
     * first 2000 and shorter values are stored whole.
     */
    const val EXTRA_MAX_CHARS: Int = 2000

    /**
     * Both pending values are guarded by stateLock and set regardless of captureGate; kill does
     * not clear them.
     */
    private var _pendingExtra: String? = null
    private var _pendingReactTreeJson: String? = null

    /**
     * Runs on sdkScope after the outbox drain; while it is null, start installs no triggers.
     */
    @JvmStatic
    var __reporterTriggersInstaller: ((Context, EvraRelConfig) -> Unit)? = null

    /**
     * kill invokes this after config and user are cleared, outside the lock.
     */
    @JvmStatic
    var __reporterTriggersTeardown: (() -> Unit)? = null

    /**
     * Volatile because setUser and markSensitive read it without taking stateLock.
     */
    @JvmStatic
    @Volatile
    var captureGate: Boolean = false
        internal set

    // Guarded by stateLock; all reads/writes inside stateLock.withLock.
    private var _config: EvraRelConfig? = null
    private var _user: TXUser? = null

    private val stateLock = ReentrantLock()

    // SDK-internal scope for start()-path coroutines.
    internal val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    val companion: Companion = Companion

    @JvmStatic
    @Throws(EvraRelConfigError.BlankSdkKey::class, EvraRelConfigError.MissingAppId::class)
    fun start(context: Context, config: EvraRelConfig) {
        // Invalid config throws.
        if (config.appId.isBlank()) throw EvraRelConfigError.MissingAppId
        if (config.sdkKey.isBlank()) throw EvraRelConfigError.BlankSdkKey

        // Set synchronously, before captureGate is flipped on below.
        SharedData.init(context.applicationContext)

        // Config and gate are written together under the lock, just as kill clears them together.
        stateLock.withLock {
            _config = config
            captureGate = true
        }

        // Heavy init only: drain + reporter triggers, fire-and-forget on the SDK-internal
        // Dispatchers.IO scope; failures are recorded, never thrown.
        sdkScope.launch {
            // Each step has its own try, so a failed drain does not stop trigger installation.
            try {
                val outbox = JSONLOutbox(context.applicationContext)
                ReportSubmitter(config, outbox).drainOutbox()
            } catch (e: Throwable) {
                InternalLogger.recordSafeWrapFailure("start.drainOutbox", e)
            }
            try {
                // Receives the context exactly as the caller passed it, not its application
                // context.
                __reporterTriggersInstaller?.invoke(context, config)
            } catch (e: Throwable) {
                InternalLogger.recordSafeWrapFailure("start.heavyInit", e)
            }
        }
    }

    fun getCurrentConfig(): EvraRelConfig? = stateLock.withLock { _config }

    fun getCurrentUser(): TXUser? = stateLock.withLock { _user }

    @JvmStatic
    fun setUser(user: TXUser?) {
        try {
            // Before start or after kill the user is dropped without error.
            if (!captureGate) return
            stateLock.withLock { _user = user }
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("setUser", e)
        }
    }

    @JvmStatic
    fun setExtra(value: String) {
        try {
            stateLock.withLock {
                _pendingExtra = value.take(EXTRA_MAX_CHARS)
            }
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("setExtra", e)
        }
    }

    @JvmStatic
    fun markSensitive(view: View) {
        try {
            // Only views marked while the gate is open get the tag; views marked earlier stay
            // untagged.
            if (captureGate) view.setTag(R.id.tx_sensitive, true)
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("markSensitive", e)
        }
    }

    @JvmStatic
    fun clearExtra() {
        try {
            stateLock.withLock { _pendingExtra = null }
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("clearExtra", e)
        }
    }

    @JvmStatic
    fun attachReactTree(treeJson: String) {
        try {
            stateLock.withLock { _pendingReactTreeJson = treeJson }
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("attachReactTree", e)
        }
    }

    @JvmStatic
    fun detachReactTree() {
        try {
            stateLock.withLock { _pendingReactTreeJson = null }
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("detachReactTree", e)
        }
    }

    // Returns (extra, reactTreeJson) and atomically clears both (one-shot semantics).
    @JvmStatic
    fun consumePendingAttachments(): Pair<String?, String?> =
        stateLock.withLock {
            // Snapshots both values before clearing them, so a second call returns (null, null)
            // until new values are set.
            val pair = _pendingExtra to _pendingReactTreeJson
            _pendingExtra = null
            _pendingReactTreeJson = null
            pair
        }

    // Synchronous kill: gate off first, fields cleared under lock, then teardown + cancel.
    @JvmStatic
    fun kill() {
        try {
            stateLock.withLock {
                // Closing the gate inside the lock means gate-checked calls made after kill
                // returns see it closed.
                captureGate = false
                _config = null
                _user = null
            }
            __reporterTriggersTeardown?.invoke()
            // cancelChildren leaves sdkScope's SupervisorJob active, so a later start can still
            // launch work.
            sdkScope.coroutineContext[Job]?.cancelChildren()
        } catch (e: Throwable) {
            InternalLogger.recordSafeWrapFailure("kill", e)
        }
    }

    interface Callback<T> {
        fun onResult(value: T)
        fun onError(error: Throwable)
    }

    object report {

        /**
         * Changes only through __setPresenting; readers observe it through isPresenting.
         */
        private val _isPresenting = MutableStateFlow(false)

        @JvmStatic
        val isPresenting: StateFlow<Boolean> = _isPresenting.asStateFlow()

        // Supplies the report result; stays null unless the reporter UI module wires one in.
        @JvmStatic
        var __resolver: (suspend () -> ReportResult?)? = null

        @JvmStatic
        fun __setPresenting(value: Boolean) { _isPresenting.value = value }

        /**
         * A missing resolver and a resolver that returns null both end in IllegalStateException.
         */
        suspend fun open(): ReportResult =
            __resolver?.invoke()
                ?: throw IllegalStateException("Reporter UI module not on classpath. Add com.evrarel:reporter-ui dependency.")

        // Async callback surface for Java callers; failures of open() or onResult reach onError.
        @JvmStatic
        fun openAsync(callback: Callback<ReportResult>) {
            // Each call creates a new MainScope, so the callback runs on the main thread, and an
            // exception thrown by onResult also reaches onError.
            MainScope().launch {
                try { callback.onResult(open()) } catch (e: Throwable) { callback.onError(e) }
            }
        }

        @JvmStatic
        fun __wireResolverForTesting(resolver: suspend () -> ReportResult?) {
            // Replaces any resolver already wired in.
            __resolver = resolver
        }
    }
}
