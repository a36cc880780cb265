/*
 * Checks that AnalyticsReporter sends impressions and errors only as the licence in a
 * LicenseHolder allows, and that a send it starts reports its failure through the callback. The
 * reporter gets a dispatcher that only collects the blocks it is asked to run. The test therefore
 * counts sends by the size of launched and runs one by hand, and the callback records each outcome
 * in results.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.license.LicenseData
import com.valsafen.android.internal.license.LicenseHolder
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class AnalyticsReporterTest {
    /**
     * Sets up Environment2 with the Robolectric application before any test body runs.
     */
    init { Environment2.createInstance(RuntimeEnvironment.getApplication()) }

    // Keeps every send the reporter starts, so the test decides when (and whether) it runs.
    private val launched = mutableListOf<Runnable>()
    /**
     * Never runs a block itself: dispatch only appends it, so a send happens only when the test
     * calls run() on it.
     */
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { launched += block }
    }
    private val results = mutableListOf<Any>()
    private val callback = object : AnalyticsReporterTask.Callback {
        override fun onException(exception: ValsaFenException, report: AnalyticsReport?) { results += exception }
        override fun onReportSent(report: AnalyticsReport?) { results += "sent" }
    }

    @Test
    fun impressionsAndErrorsGoOutOnlyAsTheLicenceAllows() {
        val holder = LicenseHolder()
        // The reporter keeps reading this same holder, so setting a licence on it below changes
        // what the reporter allows without making a new reporter.
        val reporter = AnalyticsReporter(holder, dispatcher = dispatcher)

        // No licence yet: neither an impression nor an error starts a send.
        reporter.reportNewImpression("https://localhost/a.m3u8", SourceType.HLS, callback)
        reporter.reportError("boom", 1500, callback)
        assertTrue(launched.isEmpty())

        // The licence the player takes when none is configured allows errors but not impressions.
        holder.license = LicenseData.createDefaultLicense()
        reporter.reportNewImpression("https://localhost/a.m3u8", SourceType.HLS, callback)
        assertTrue(launched.isEmpty())
        reporter.reportError("boom", 1500, callback)
        assertEquals(1, launched.size)

        // The error report stops at the SDK's codec, which is not available: nothing is posted, and
        // the callback is told.
        launched.single().run()
        // single() also proves that onReportSent was never called and that the exception was
        // reported exactly once.
        assertTrue((results.single() as ValsaFenException).cause is UnsupportedOperationException)
    }
}
