package com.valsafen.android.api.cache

import androidx.core.app.NotificationCompat

/**
 * A [CacheNotificationsBuilder] that does not make any changes to the [NotificationCompat.Builder].
 */
object NoChangeBuilder : CacheNotificationsBuilder
