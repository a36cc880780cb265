package com.valsafen.android.api.cache

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat

/**
 * Interface for customizing caching task notifications.
 *
 * Implement this interface to modify the appearance of cache task notifications
 * and add custom actions to them.
 */
interface CacheNotificationsBuilder {

    /**
     * Customize the [NotificationChannelCompat.Builder] used to create the notification channel.
     *
     * Override this method to customize the channel settings such as name, description,
     * and importance level.
     *
     * @param channel the builder for the notification channel
     * @return the modified builder for the notification channel
     */
    fun createNotificationChannel(channel: NotificationChannelCompat.Builder): NotificationChannelCompat.Builder {
        // Returning the given builder unchanged keeps the default channel settings, so an
        // implementation only needs to override the hooks it cares about.
        return channel
    }

    /**
     * Customize the [NotificationCompat.Builder] used to create the summary notification.
     *
     * This notification refers to the group of all ongoing caching task notifications.
     * Override this method to customize the notification's appearance and actions.
     *
     * @param size the number of caching tasks currently being processed
     * @param builder the builder for the summary notification
     * @return the modified builder for the summary notification
     */
    fun createSummaryNotificationBuilder(size: Int, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        // The builder is returned as passed, so the default summary notification is posted unless
        // this is overridden; size is not used here.
        return builder
    }

    /**
     * Customize the [NotificationCompat.Builder] used to create ongoing progress notification
     * for a cache task.
     *
     * Override this method to customize the notification's appearance and actions.
     *
     * @param task the cache task associated with the notification
     * @param builder the builder for the progress notification
     */
    fun createProgressNotificationBuilder(task: CachingTask, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        // Returning the same builder rather than a new one keeps any defaults already set on it,
        // such as progress and actions.
        return builder
    }

    /**
     * Customize the [NotificationCompat.Builder] used to create status notifications for a cache task.
     *
     * Override this method to customize these notification's appearance and actions.
     *
     * @param task the cache task associated with the status notification
     * @param builder the builder for the status notification
     * @return the modified builder for the status notification
     */
    fun createStatusNotificationBuilder(task: CachingTask, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        // Status notifications keep their default look unless an override changes or replaces the
        // returned builder.
        return builder
    }

}
