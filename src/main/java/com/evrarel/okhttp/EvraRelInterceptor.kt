/*
 * Records HTTP calls into the shared network ring buffer while the capture gate is on, and
 * otherwise just forwards the request. For a recorded call, the URL is redacted and header maps
 * are filtered before storage. The entry holds the method, elapsed time and either the status code
 * or the failure message. The response or IOException from the chain reaches the caller exactly as
 * it would without the interceptor.
 */
package com.evrarel.okhttp

import com.evrarel.EvraRel
import com.evrarel.capture.NetworkRingBuffer
import com.evrarel.capture.sharedNetworkBuffer
import com.evrarel.envelope.RedactionEngine
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class EvraRelInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (!EvraRel.captureGate) {
            // Pass through without recording when gate is off
            return chain.proceed(request)
        }

        // The start is read before proceed so the duration covers the rest of the chain. nanoTime
        // is monotonic; currentTimeMillis is used only for the entry's timestamp. For example,
        // 250_700_000 ns becomes 250 ms, because integer division drops the fraction.
        val startNs = System.nanoTime()
        val sanitizedUrl = RedactionEngine.redact(request.url.toString())
        // Header names keep their original case and first-seen order; repeated values are joined
        val sanitizedReqHeaders = RedactionEngine.filterHeaders(
            request.headers.map { it.first }.distinct()
                .associateWith { request.headers.values(it).joinToString(",") }
        )

        // Both branches push their entry before returning or rethrowing. Only IOException is
        // caught, so other exceptions propagate without any entry being recorded.
        return try {
            val response = chain.proceed(request)
            val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
            val sanitizedRespHeaders = RedactionEngine.filterHeaders(
                response.headers.map { it.first }.distinct()
                    .associateWith { response.headers.values(it).joinToString(",") }
            )
            sharedNetworkBuffer.push(
                NetworkRingBuffer.Entry(
                    timestampMs = System.currentTimeMillis(),
                    method = request.method,
                    sanitizedUrl = sanitizedUrl,
                    httpCode = response.code,
                    durationMs = elapsedMs,
                    requestHeaders = sanitizedReqHeaders,
                    responseHeaders = sanitizedRespHeaders,
                    failureClass = null,
                )
            )
            response
        } catch (e: IOException) {
            val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
            sharedNetworkBuffer.push(
                NetworkRingBuffer.Entry(
                    timestampMs = System.currentTimeMillis(),
                    method = request.method,
                    sanitizedUrl = sanitizedUrl,
                    httpCode = null,
                    durationMs = elapsedMs,
                    requestHeaders = sanitizedReqHeaders,
                    responseHeaders = emptyMap(),
                    failureClass = e.message,
                )
            )
            throw e
        }
    }
}
