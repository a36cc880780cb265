/*
 * Runs caching downloads in a foreground service of type data sync. startCaching and pauseCaching
 * send an intent that carries the task id. onStartCommand looks the task up in the shared
 * ContextCache, starts or pauses it, and recomputes the foreground state. Each started task gets
 * one listener, kept in loading, that updates its progress notification. When the task leaves
 * LOADING, that listener posts the status notification and drops the task. The summary
 * notification shows how many tasks are loading, and the service stops itself once none are left.
 */
package com.valsafen.android.internal.cache

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.cache.NoChangeBuilder
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.cache.task.CachingTaskEvent
import com.valsafen.android.internal.cache.notifications.CacheNotifier
import com.valsafen.android.internal.cache.notifications.CacheNotifierImpl
import com.valsafen.android.internal.event.cache.task.CachingTaskProgressEvent
import com.valsafen.android.internal.event.cache.task.CachingTaskStatusEvent

/**
 * The foreground service (type data sync) that runs the downloads of the caching tasks. A task's
 * start and pause come here; while a task loads, the service stays in the foreground with the
 * summary notification and the task's progress notification, and when the task stops loading its
 * status notification is posted. The service stops once no task loads.
 */
class CacheService : Service() {
    private lateinit var notifier: CacheNotifier

    /**
     * A key being present means the service still tracks that task as loading; the listener is
     * stored so the same one can be removed later.
     */
    private val loading = mutableMapOf<CachingTaskImpl, EventListener<CachingTaskEvent<*>>>()

    override fun onCreate() {
        super.onCreate()
        notifier = CacheNotifierImpl(this, NoChangeBuilder)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cache = ValsaFenGlobal.getSharedInstance(this).cache as ContextCache
        val task = intent?.getStringExtra(EXTRA_TASK_ID)?.let { cache.getTask(it) }
        // Two notification ids are generated once per task and stay with it across later starts.
        if (task != null && !task.notificationIdsInitialized()) {
            task.initializeNotificationIds(notifier.generateNotificationId(), notifier.generateNotificationId())
        }
        when {
            // A start for an unknown task must still call startForeground, as Android requires
            // after startForegroundService; the service then leaves the foreground at once and
            // removes the notification.
            task == null -> if (intent?.action == ACTION_START && loading.isEmpty()) {
                ServiceCompat.startForeground(
                    this, notifier.getSummaryNotificationId(), notifier.createSummaryNotification(loading.size),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
            intent?.action == ACTION_START -> {
                watch(task)
                // The status notification from an earlier stop is cleared before the task runs
                // again.
                notifier.clearStatusNotification(task)
                task.startInternal()
            }
            else -> task.pauseInternal()
        }
        // After a pause, or a request for an unknown task, with nothing else loading, this stops
        // the service.
        updateForeground()
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun watch(task: CachingTaskImpl) {
        // A second start of a task that is already loading adds no second listener.
        if (task in loading) return
        val listener = EventListener<CachingTaskEvent<*>> { event ->
            when (event) {
                is CachingTaskProgressEvent -> notifier.onProgress(task)
                is CachingTaskStatusEvent -> if (event.status != CachingTaskStatus.LOADING) {
                    notifier.clearProgressNotification(task)
                    notifier.onTaskStatusChange(task)
                    // The listener removes itself, so later events from this task no longer reach
                    // the service.
                    loading.remove(task)?.let { task.removeAllEventListener(it) }
                    updateForeground()
                }
            }
        }
        loading[task] = listener
        task.addAllEventListener(listener)
    }

    private fun updateForeground() {
        if (loading.isEmpty()) {
            // DETACH leaves the last notification showing after the service leaves the foreground.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            stopSelf()
        } else {
            // Reposted with the current count, for example 2 while two tasks load, then 1 after
            // one stops.
            ServiceCompat.startForeground(
                this, notifier.getSummaryNotificationId(), notifier.createSummaryNotification(loading.size),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }
    }

    companion object {
        private const val ACTION_START = "com.valsafen.android.cache.START"
        private const val ACTION_PAUSE = "com.valsafen.android.cache.PAUSE"
        private const val EXTRA_TASK_ID = "taskId"

        private fun intent(context: Context, action: String, id: String) =
            Intent(context, CacheService::class.java).setAction(action).putExtra(EXTRA_TASK_ID, id)

        /**
         * Starting goes through startForegroundService, so the service can start from the
         * background but must then call startForeground.
         */
        fun startCaching(context: Context, id: String) {
            ContextCompat.startForegroundService(context, intent(context, ACTION_START, id))
        }

        fun pauseCaching(context: Context, id: String) {
            context.startService(intent(context, ACTION_PAUSE, id))
        }
    }
}
