/*
 * Abstracts posting, cancelling and the channel id, so notifiers don't depend on
 * NotificationManagerCompat directly.
 */
package com.valsafen.android.internal.cache.notifications

import android.app.Notification

internal interface TheoNotificationManager {
    fun notify(progressNotificationId: Int, notification: Notification)
    fun cancel(notificationId: Int)
    fun getChannelId(): String

    companion object {
        /**
         * This fixed tag is combined with each id when notifications are posted and cancelled.
         */
        const val NOTIFICATION_TAG: String = "com.valsafen.android"
        const val CHANNEL_ID: String = "valsafen_mediadownloader"
    }
}
