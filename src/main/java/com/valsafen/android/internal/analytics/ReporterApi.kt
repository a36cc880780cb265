package com.valsafen.android.internal.analytics

import android.util.Log
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.network.http.AbstractHTTPRequest
import com.valsafen.android.internal.network.http.HttpResponse
import com.valsafen.android.internal.network.urlconnection.UrlConnectionRequest
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import java.net.URL
import java.util.UUID

private const val SESSION_KEY_STORAGE = "sessionId"
private const val TAG = "AnalyticsReporterAPI"

/**
 * @exclude
 * Analytics reporting API.
 */
internal class ReporterApi {

    /**
     * The session ID is kept in the session storage and created on first use.
     */
    val sessionId: String
        get() {
            // The id lives in session storage, so every reporter in the same session shares it
            // until that storage is cleared.
            var id = Environment2.singleTon.sessionStorage.getProperty(SESSION_KEY_STORAGE)
            if (id == null) {
                id = UUID.randomUUID().toString()
                Environment2.singleTon.sessionStorage.setProperty(SESSION_KEY_STORAGE, id)
            }
            return id
        }

    /**
     * Sends the report to the report URI.
     *
     * @param data The data of the report.
     * @param url The URL to send the report to.
     * @return True if sending the report was successful. False otherwise.
     */
    suspend fun sendReport(data: String, url: String): Boolean {
        // Only IOException is caught; any other exception escapes to the calling coroutine.
        try {

            val headerMap = HashMap<String, String>()
            headerMap["Content-Type"] = "application/x-www-form-urlencoded"
            headerMap["Accept"] = "text"
            val request: AbstractHTTPRequest = UrlConnectionRequest(
                "POST",
                URL(url),
                headerMap,
                data.toByteArray()
            )
            // Any response counts as success as long as no IOException occurs; the HTTP status is
            // not checked.
            val response: HttpResponse = request.open()

            // The body is read only to complete the exchange; its content is ignored.
            response.getBody()
            return true

        } catch (e: IOException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
        }

        return false
    }

}
