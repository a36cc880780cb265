/*
 * Estimates how the device's monotonic clock lines up with a time server's clock. One timed HTTP
 * GET reads the server's time, given in seconds, from the response body. If that round trip takes
 * longer than RTT_THRESHOLD, a second request is made. The server reading is moved back by half
 * the round trip and paired with the local time at which the request started.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import android.util.Log
import com.valsafen.android.internal.network.urlconnection.UrlConnectionRequest
import com.valsafen.android.internal.util.Logger2
import java.net.URL
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

private val RTT_THRESHOLD = 20.milliseconds

internal val SYNC_REFRESH_TIME = 10.minutes

internal suspend fun calculateReferenceTimes(referenceSourceUrl: URL): ReferenceTimes {
    var serverTimes = fetchServerTimes(referenceSourceUrl)
    if (serverTimes.rtt > RTT_THRESHOLD) {
        if (Logger2.isTagEnabled("THEO_HESP")) {
            val message = "Clock sync RTT=${serverTimes.rtt} > threshold=$RTT_THRESHOLD, retrying"
            Log.d("THEO_HESP", message)
            Logger2.dispatchLog(Log.DEBUG, "THEO_HESP", message)
        }
        // The second measurement is kept even if its round trip is also over the threshold.
        serverTimes = fetchServerTimes(referenceSourceUrl)
    }
    // The server time is assumed to be taken halfway through the round trip
    val rsTimestamp = serverTimes.timeOnTimeSource - serverTimes.rtt / 2
    // With a 30 ms round trip and a body of 1000.000, serverTime is 999.985 s, paired with the
    // local start time.
    return ReferenceTimes(
        serverTime = rsTimestamp,
        localTime = serverTimes.now,
    )
}

private suspend fun fetchServerTimes(url: URL): ServerTimes {
    // elapsedRealtime is monotonic and keeps counting during deep sleep, so wall-clock changes
    // don't skew the round trip.
    val startTime = SystemClock.elapsedRealtime().milliseconds
    val request = UrlConnectionRequest("GET", url, mutableMapOf())
    val response = request.open()
    val rtt = SystemClock.elapsedRealtime().milliseconds - startTime
    val data = response.getBody().toString(Charsets.UTF_8)
    val timeOnTimeSource = data.toDouble().seconds

    return ServerTimes(
        now = startTime,
        rtt = rtt,
        timeOnTimeSource = timeOnTimeSource,
    )
}
