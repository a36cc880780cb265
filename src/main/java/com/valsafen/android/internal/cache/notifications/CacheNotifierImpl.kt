/*
 * Builds download notifications for caching tasks and posts or cancels them through a
 * TheoNotificationManager. Each progress, summary and status notification is first set up as a
 * NotificationCompat.Builder, then handed to the app's CacheNotificationsBuilder, which can change
 * it. For progress and status notifications it can also return null, and then nothing is posted.
 * Progress notifications and the summary share one group key, so they are shown as one group.
 * Per-task notification ids come from a counter kept in SharedPreferences.
 */
package com.valsafen.android.internal.cache.notifications

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import com.valsafen.android.R
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import kotlin.math.roundToInt

internal class CacheNotifierImpl(
    private val context: Context,
    private val notificationBuilder: CacheNotificationsBuilder,
    private val sharedPref: SharedPreferences = context.getSharedPreferences(
        context.resources.getString(R.string.cache_pref_key),
        Context.MODE_PRIVATE
    ),
    private val notificationManager: TheoNotificationManager = ChannelNotificationManager(
        context,
        notificationBuilder
    ),
) : CacheNotifier {

    companion object {
        private const val NEXT_NOTIFICATION_ID_KEY: String = "nextNotificationId"
        private const val NOTIFICATION_ID_INITIALIZER: Int = 556
        /**
         * The summary has a fixed id just below the counter's start, so generated ids never
         * collide with it until the Int counter wraps.
         */
        private const val NOTIFICATION_ID_SUMMARY: Int = 555

        private const val PROGRESS_GROUP_KEY: String =
            "com.valsafen.android.internal.cache.notifications.progress"
    }

    override fun getSummaryNotificationId(): Int {
        return NOTIFICATION_ID_SUMMARY
    }

    /**
     * The read and the increment happen under this instance's lock, so two calls never get the
     * same id. The first call returns 556 and stores 557. The value lives in SharedPreferences, so
     * numbering carries on across restarts.
     */
    @Synchronized
    override fun generateNotificationId(): Int {
        val nextId = sharedPref.getInt(NEXT_NOTIFICATION_ID_KEY, NOTIFICATION_ID_INITIALIZER)
        sharedPref.edit {
            putInt(NEXT_NOTIFICATION_ID_KEY, nextId + 1)
        }
        return nextId
    }

    override fun onProgress(task: CachingTask) {
        val notification = createProgressNotification(task)
        if (notification != null) {
            // Callers must set progressNotificationId before progress is reported, otherwise !!
            // throws.
            notificationManager.notify(task.progressNotificationId!!, notification)
        }
    }

    override fun createProgressNotification(task: CachingTask): Notification? {
        // The value is read as a fraction. For example, 0.456 becomes 45.6 and rounds to 46, which
        // fits the progress bar's maximum of 100.
        val progress = (task.percentageCached * 100).roundToInt()

        val notificationBuilder = NotificationCompat.Builder(
            context,
            notificationManager.getChannelId()
        )
            .setSmallIcon(R.drawable.ic_stat_cloud_download)
            .setContentTitle(context.getString(R.string.theo_download_progress_title))
            .setContentText(context.getString(R.string.theo_download_status_percentage, progress))
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSortKey(task.id)
            .setGroup(PROGRESS_GROUP_KEY)

        return this.notificationBuilder.createProgressNotificationBuilder(
            task,
            notificationBuilder
        )?.build()
    }

    /**
     * The content title uses a plural resource, so its wording follows tasksInProgressSize.
     */
    override fun createSummaryNotification(tasksInProgressSize: Int): Notification {
        val notificationBuilder = NotificationCompat.Builder(
            context, notificationManager.getChannelId()
        )
            .setSmallIcon(R.drawable.ic_stat_cloud_download)
            .setContentTitle(
                context.resources.getQuantityString(
                    R.plurals.theo_downloads_in_progress,
                    tasksInProgressSize,
                    tasksInProgressSize
                )
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setGroup(PROGRESS_GROUP_KEY)
            .setGroupSummary(true)
            .setShowWhen(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // Unlike the progress and status callbacks, this result is not nullable, so a summary is
        // always built.
        return this.notificationBuilder.createSummaryNotificationBuilder(
            tasksInProgressSize,
            notificationBuilder
        ).build()
    }

    override fun onTaskStatusChange(task: CachingTask) {
        // A LOADING task gets no status notification, since its progress notification covers that
        // state.
        if (task.status != CachingTaskStatus.LOADING) {
            val notificationBuilder = NotificationCompat.Builder(
                context,
                notificationManager.getChannelId()
            )
                .setSmallIcon(
                    when (task.status) {
                        CachingTaskStatus.ERROR -> R.drawable.ic_stat_error
                        else -> R.drawable.ic_stat_cloud_done
                    }
                )
                .setContentTitle(
                    when (task.status) {
                        CachingTaskStatus.DONE -> context.getString(R.string.theo_download_finished_status_title)
                        CachingTaskStatus.IDLE -> context.getString(R.string.theo_download_paused_status_title)
                        CachingTaskStatus.EVICTED -> context.getString(R.string.theo_download_stopped_status_title)
                        CachingTaskStatus.ERROR -> context.getString(R.string.theo_download_failed_status_title)
                        else -> context.getString(R.string.theo_download_default_status_title)
                    }
                )
                .setOngoing(false)


            // If the callback returns null, no status notification is posted. Otherwise
            // statusNotificationId must be set, or !! throws.
            this.notificationBuilder.createStatusNotificationBuilder(
                task,
                notificationBuilder
            )?.let {
                notificationManager.notify(
                    task.statusNotificationId!!, it.build()
                )
            }
        }
    }

    override fun clearProgressNotification(task: CachingTask) {
        // This cancels under the same tag used to post, which is set in the manager, so only this
        // notifier's ids are affected.
        notificationManager.cancel(task.progressNotificationId!!)
    }

    override fun clearStatusNotification(task: CachingTask) {
        notificationManager.cancel(task.statusNotificationId!!)
    }
}
