/*
 * Posts and cancels notifications through NotificationManagerCompat, always under one fixed tag.
 * When it is constructed, it registers a notification channel only if the app's
 * CacheNotificationsBuilder returns a channel builder.
 */
package com.valsafen.android.internal.cache.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.valsafen.android.R
import com.valsafen.android.api.cache.CacheNotificationsBuilder

/**
 * notify runs without a permission check here.
 */
@SuppressLint("MissingPermission")
internal class ChannelNotificationManager(
    context: Context,
    notificationBuilder: CacheNotificationsBuilder,
) : TheoNotificationManager {

    private val notificationManagerCompat: NotificationManagerCompat
    private val notificationChannel: NotificationChannelCompat?

    init {
        notificationManagerCompat =
            NotificationManagerCompat.from(context)

        val channelBuilder =
            NotificationChannelCompat.Builder(
                TheoNotificationManager.CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                .setName(context.getString(R.string.theo_cache_notifications_channel_name))
                .setDescription(context.getString(R.string.theo_cache_notifications_channel_description))

        // A null callback result means no channel is registered, yet getChannelId still returns
        // the default CHANNEL_ID.
        notificationChannel = notificationBuilder.createNotificationChannel(channelBuilder)?.build()
        notificationChannel?.let { notificationManagerCompat.createNotificationChannel(it) }
    }


    /**
     * Tag plus id identify a notification, so posting again with the same id replaces the earlier
     * one.
     */
    override fun notify(progressNotificationId: Int, notification: Notification) {
        notificationManagerCompat.notify(
            TheoNotificationManager.NOTIFICATION_TAG,
            progressNotificationId,
            notification
        )
    }

    override fun cancel(notificationId: Int) {
        notificationManagerCompat.cancel(TheoNotificationManager.NOTIFICATION_TAG, notificationId)
    }

    override fun getChannelId(): String {
        return notificationChannel?.id ?: TheoNotificationManager.CHANNEL_ID
    }

}
