/*
 * Runs one caching task: it builds a Media3 source cacher, takes its callbacks, copies its figures
 * into the shared CachingProgress, and forwards changes to a Listener as a CachingTaskRecord and
 * to event listeners. Start and pause go through CacheService, while startInternal and
 * pauseInternal drive the cacher. Removal has two phases: remove marks the task as removing and
 * pauses it if it is loading. The next IDLE status or error then calls finishRemoval, which
 * deletes files and DRM data once.
 */
package com.valsafen.android.internal.cache

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskLicense
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.cache.task.CachingTaskEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.cache.media3.Media3SourceCacher.Media3SourceCacherFactory
import com.valsafen.android.internal.cache.model.CachingTaskRecord
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.cache.task.CachingTaskErrorEvent
import com.valsafen.android.internal.event.cache.task.CachingTaskProgressEvent
import com.valsafen.android.internal.event.cache.task.CachingTaskStatusEvent
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.timerange.toInternal
import com.valsafen.android.internal.util.Logger2
import java.util.Date
import java.util.UUID

internal class CachingTaskImpl(
    override val id: String,
    override val source: SourceDescription,
    override val parameters: CachingParameters,
    val progress: CachingProgress,
    applicationContext: Context,
    network: NetworkManager,
    sourceCacherRegistry: SourceCacherRegistry,
) : DefaultEventDispatcher<CachingTaskEvent<*>>(), CachingTask, SourceCacher.EventsListener {

    /**
     * Owner callbacks: onUpdateTask gets a fresh record built from the shared progress after each
     * progress or status change, and onRemoveTask is called once when removal finishes.
     */
    interface Listener {
        fun onUpdateTask(cachingTask: CachingTaskImpl, entry: CachingTaskRecord)

        fun onRemoveTask(cachingTask: CachingTaskImpl)
    }

    override var error: CachingTaskError? = null
        private set

    private val sourceCacher: SourceCacher

    /**
     * Set by remove; while it is true, an IDLE status or any error ends in finishRemoval instead
     * of normal handling.
     */
    private var removing = false

    /**
     * Guards finishRemoval so that files, DRM data and the listener are cleaned up only on the
     * first call.
     */
    private var removed = false

    /**
     * Key ids collected from license events in the current session. They are cleared when a
     * session starts, finishes or fails, and saved to DrmDataStore after each successful event.
     */
    private val keyIds: MutableList<UUID> = mutableListOf()
    /**
     * True from the start of offline license creation until it finishes or fails; renew does
     * nothing while it is set.
     */
    private var offlineSessionCreationStarted = false
    private var listener: Listener? = null

    private val license: CachingTaskLicense

    init {
        // Without a registered factory for this source the Media3 factory is used, and the cleanup
        // branch below is skipped.
        val factory: SourceCacherFactory =
            sourceCacherRegistry.getFactory(source, parameters) ?: Media3SourceCacherFactory
        if (factory != Media3SourceCacherFactory) {
            // A previously registered cacher's files are cleaned up; caching always goes through Media3.
            val registeredCacher: SourceCacher = factory.createSourceCacher(
                applicationContext,
                network
            )
            // The other cacher must be a SourceCacherImpl; otherwise check throws
            // IllegalStateException and the task is not created.
            check(registeredCacher is SourceCacherImpl)
            registeredCacher.init(id, source, parameters)
            registeredCacher.removeFiles()
        }
        sourceCacher = Media3SourceCacherFactory.createSourceCacher(applicationContext, network)
        sourceCacher.init(id, source, parameters)
        sourceCacher.setEventsListener(this)
        license = LicenseHandler(this)
        // An expired task is still constructed; only its cached files are removed.
        if (parameters.expirationDate.before(Date())) {
            Logger2.log(TAG, "Caching task is expired, removing the files.", level = Logger2.Level.INFO)
            sourceCacher.removeFiles()
        }
    }

    fun finishRemoval() {
        if (removed) {
            return
        }

        removed = true
        sourceCacher.removeAll()
        // DRM cleanup runs only when a DrmDataStore instance exists; otherwise the collected key
        // ids stay in memory.
        DrmDataStore.instance?.run {
            offlineSessionCreationStarted = false
            keyIds.clear()
            removeTaskDrmData(id)
        }
        listener?.onRemoveTask(this)
        listener = null
    }

    override val bytes: Long
        get() = progress.bytes
    override val bytesCached: Long
        get() = progress.bytesCached
    override val cached: TimeRanges
        get() = progress.cached
    override val duration: Double
        get() = progress.duration
    override val percentageCached: Double
        get() = progress.percentageCached
    override val secondsCached: Double
        get() = progress.secondsCached
    override val status: CachingTaskStatus
        get() = progress.status

    override fun license(): CachingTaskLicense {
        return license
    }

    override var statusNotificationId: Int? = null
        private set
    override var progressNotificationId: Int? = null
        private set

    fun initializeNotificationIds(statusNotificationId: Int, progressNotificationId: Int) {
        this.statusNotificationId = statusNotificationId
        this.progressNotificationId = progressNotificationId
    }

    fun notificationIdsInitialized(): Boolean {
        return statusNotificationId != null && progressNotificationId != null
    }

    override fun onError(error: CachingTaskError) {
        if (removing) {
            // An error during removal completes the removal and is neither stored nor dispatched.
            return finishRemoval()
        }

        this.error = error
        onStateChange(CachingTaskStatus.ERROR)
        dispatchEvent(CachingTaskErrorEvent(Date(), error))
    }

    override fun onFinishOfflineLicenseCreation() {
        Logger2.log(TAG, "Caching task license creation finished.", level = Logger2.Level.VERBOSE)
        offlineSessionCreationStarted = false
        keyIds.clear()
    }

    override fun onOfflineLicenseEvent(
        keys: List<UUID>,
        error: CachingTaskError?,
        isLicenseRenewal: Boolean
    ) {
        if (error == null) {
            Logger2.log(TAG, "Caching task license creation: OK", level = Logger2.Level.VERBOSE)
            keyIds.addAll(keys)
            // The whole list, including keys from earlier events in the same session, is saved
            // under the task id each time.
            DrmDataStore.instance?.let {
                if (keyIds.isNotEmpty()) {
                    it.saveTaskDrmData(id, keyIds)
                }
            }
        } else {
            Logger2.log(
                TAG,
                "Caching task license creation Error: " + error.description,
                level = Logger2.Level.VERBOSE
            )
            keyIds.clear()
            offlineSessionCreationStarted = false
            sourceCacher.pause()
            // A failed renewal keeps the files already cached, while a failed first license
            // deletes them.
            if (!isLicenseRenewal) {
                sourceCacher.removeFiles()
            }
            // Reported as a task error, so the status becomes ERROR unless the task is being
            // removed.
            onError(error)
        }
    }

    /**
     * Copies every figure from the cacher into the shared progress object, passes a record built
     * from it to the listener, then dispatches a progress event.
     */
    override fun onProgress() {
        progress.duration = sourceCacher.duration
        progress.bytes = sourceCacher.bytes.toLong()
        progress.bytesCached = sourceCacher.bytesCached.toLong()
        progress.cached = sourceCacher.cached.toInternal()
        progress.secondsCached = sourceCacher.secondsCached
        progress.percentageCached = sourceCacher.percentageCached

        listener?.onUpdateTask(
            this,
            CachingTaskRecord(
                id = id,
                key = id,
                sourceDescription = source,
                parameters = parameters,
                progress = progress
            )
        )
        dispatchEvent(CachingTaskProgressEvent(Date(), progress))
    }

    override fun onStartOfflineLicenseCreation() {
        Logger2.log(TAG, "Caching task license creation started.", level = Logger2.Level.VERBOSE)
        offlineSessionCreationStarted = true
        keyIds.clear()
    }

    override fun onStateChange(status: CachingTaskStatus) {
        // When remove paused a loading task, the cacher reporting IDLE is the signal that removal
        // can finish.
        if (removing && status == CachingTaskStatus.IDLE) {
            return finishRemoval()
        }

        // Repeating the current status notifies nobody; for example, LOADING reported twice
        // dispatches one status event.
        if (progress.status != status) {
            progress.status = status
            listener?.onUpdateTask(
                this,
                CachingTaskRecord(
                    id = id,
                    key = id,
                    sourceDescription = source,
                    parameters = parameters,
                    progress = progress
                )
            )
            // Dispatched synchronously so that listeners receive the EVICTED event before every
            // listener is removed just below.
            dispatchEventSync(CachingTaskStatusEvent(Date(), status))
            if (status == CachingTaskStatus.EVICTED) {
                removeAllEventListeners()
            }
        }
    }

    override fun pause() {
        // Pausing is routed through CacheService with this task's id; pauseInternal is what pauses
        // the source cacher directly.
        CacheService.pauseCaching(Environment2.singleTon.context, id)
    }

    fun pauseInternal() {
        sourceCacher.pause()
    }

    override fun remove() {
        if (removing) {
            return
        }

        removing = true

        // A loading task is paused first, and removal finishes later from onStateChange on IDLE or
        // from onError; otherwise it finishes at once.
        if (progress.status == CachingTaskStatus.LOADING) {
            return pause()
        }

        finishRemoval()
    }


    /**
     * Renews the license through the source cacher, unless an offline license creation is in progress.
     *
     * @param drmConfiguration New license configuration
     */
    fun renew(drmConfiguration: DRMConfiguration?) {
        if (offlineSessionCreationStarted) {
            return
        }

        Logger2.log(TAG, "Renewing caching task license.", level = Logger2.Level.INFO)
        sourceCacher.renew(drmConfiguration)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun start() {
        error = null
        // On Android 14 and later the data sync foreground service permission is required; without
        // it the task reports an error and CacheService is not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (Environment2.singleTon.context.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                == PackageManager.PERMISSION_DENIED
            ) {
                onError(
                    CachingTaskError(
                        ErrorCode.CACHE_SOURCE_ERROR,
                        "Missing `android.permission.FOREGROUND_SERVICE_DATA_SYNC` permission in the application AndroidManifest.xml"
                    )
                )
                return
            }
        }
        // Starting goes through CacheService; startInternal starts the source cacher directly.
        CacheService.startCaching(Environment2.singleTon.context, id)
    }

    fun startInternal() {
        sourceCacher.start()
    }

    companion object {
        private const val TAG = "THEO_Cache"
    }
}
