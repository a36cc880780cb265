/*
 * Driven by CacheService, which uses the summary id for startForeground and generates two ids for
 * each task on its first start. It reports progress, and when a task leaves LOADING it clears the
 * progress notification and posts the status one.
 */
package com.valsafen.android.internal.cache.notifications

import android.app.Notification
import com.valsafen.android.api.cache.CachingTask

/**
 * The notifications of the caching service: the summary of the downloads in progress, and per
 * task a progress and a status notification.
 */
internal interface CacheNotifier {
    fun getSummaryNotificationId(): Int

    fun generateNotificationId(): Int

    fun onProgress(task: CachingTask)

    fun createProgressNotification(task: CachingTask): Notification?

    fun createSummaryNotification(tasksInProgressSize: Int): Notification

    fun onTaskStatusChange(task: CachingTask)

    fun clearProgressNotification(task: CachingTask)

    fun clearStatusNotification(task: CachingTask)
}
