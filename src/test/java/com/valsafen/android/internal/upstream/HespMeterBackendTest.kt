/*
 * Checks that HespMeterBackend reports a single positive bandwidth estimate, not one per chunk,
 * when it gets five equal chunks at equal clock steps during one transfer.
 */
package com.valsafen.android.internal.upstream

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HespMeterBackendTest {

    @Test
    fun repeatedEstimatesAreNotReportedAgain() {
        val backend = HespMeterBackend()
        val estimates = mutableListOf<Long>()
        backend.addEventListener(Handler(Looper.getMainLooper())) { _, _, estimate -> estimates += estimate }
        val source = FileDataSource()
        // The custom data marks this transfer for bandwidth measurement. The FileDataSource is
        // never opened; it only identifies the source of the transfer.
        val spec = DataSpec.Builder().setUri(Uri.EMPTY).setCustomData(DataSpecMetadata(useForBandwidthMeasurement = true)).build()

        backend.onTransferStart(source, spec, true)
        // Equal chunks at equal gaps: no estimate before the third, then the same one each time.
        repeat(5) {
            // Robolectric's clock moves 10 ms before each chunk, so every chunk of 2000 bytes
            // arrives after the same gap.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            backend.onBytesReceived(source, spec, ByteArray(2000), true)
        }
        // Listener calls are posted through the main-looper handler, so they have to run before
        // the list is counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, estimates.size)
        assertTrue(estimates.single() > 0)
    }
}
