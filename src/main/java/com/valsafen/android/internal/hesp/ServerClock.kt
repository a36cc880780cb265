/*
 * Tracks the offset between the local clock and a time server. The suspend factory syncs once
 * before constructing, so every instance starts with reference times. Construction then launches a
 * loop that re-syncs every SYNC_REFRESH_TIME until destroy cancels it.
 */
package com.valsafen.android.internal.hesp

import android.util.Log
import com.valsafen.android.internal.util.Logger2
import java.net.URL
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServerClock private constructor(initialReference: ReferenceTimes, private val timeServer: URL)
{
    private var referenceTimes: ReferenceTimes = initialReference

    suspend private fun updateLoop() {
        while (true) {
            delay(SYNC_REFRESH_TIME)
            try {
                // A failed sync leaves the previous reference times in place, so serverOffset
                // keeps returning the last good value.
                referenceTimes = calculateReferenceTimes(timeServer)
                if (Logger2.isTagEnabled("THEO_HESP")) "Clock re-synced: serverOffset=$serverOffset".let {
                    Log.d("THEO_HESP", it)
                    Logger2.dispatchLog(Log.DEBUG, "THEO_HESP", it)
                }
            } catch (e: Exception) {
                if (Logger2.isTagEnabled("THEO_HESP")) ("Clock sync failed: ${e.message}, will retry in ${SYNC_REFRESH_TIME}").let {
                    Log.w("THEO_HESP", it)
                    Logger2.dispatchLog(Log.WARN, "THEO_HESP", it)
                }
            }
        }
    }

    /**
     * This must stay above the init block, because initializers run in declaration order and the
     * init block uses it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    init {
        scope.launch { updateLoop() }
    }

    fun destroy() {
        scope.cancel()
    }

    val serverOffset: Duration
        get() = referenceTimes.localTime - referenceTimes.serverTime

    companion object {
        suspend fun create(timeServer: String): ServerClock {
            // Wait for time.
            val server = URL(timeServer)
            val times = calculateReferenceTimes(server)

            if (Logger2.isTagEnabled("THEO_HESP")) "Clock created: serverOffset=${times.localTime - times.serverTime}".let {
                Log.i("THEO_HESP", it)
                Logger2.dispatchLog(Log.INFO, "THEO_HESP", it)
            }
            // Create clock.
            return ServerClock(times, server)
        }
    }
}
