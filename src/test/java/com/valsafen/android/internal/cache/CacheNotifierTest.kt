package com.valsafen.android.internal.cache

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.valsafen.android.api.cache.NoChangeBuilder
import com.valsafen.android.internal.cache.notifications.CacheNotifierImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The caching service's notifications: their channel, resources and ids. */
@RunWith(RobolectricTestRunner::class)
class CacheNotifierTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun summaryNotificationOnItsChannelAndIdsAboveTheSummary() {
        val notifier = CacheNotifierImpl(context, NoChangeBuilder)
        val summary = notifier.createSummaryNotification(2)
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(summary.channelId)
        assertEquals("Downloads", channel.name)
        assertEquals("2 downloads in progress", summary.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(555, notifier.getSummaryNotificationId())
        assertEquals(listOf(556, 557), listOf(notifier.generateNotificationId(), CacheNotifierImpl(context, NoChangeBuilder).generateNotificationId()))
    }
}
