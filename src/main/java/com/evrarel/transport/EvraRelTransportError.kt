/*
 * Defines a closed set of transport failures, each with a preset exception message, so a when over
 * them can be exhaustive.
 */
package com.evrarel.transport

/**
 * Typed transport errors, mapped from status codes / IO failures.
 */
sealed class EvraRelTransportError(message: String) : Exception(message) {
    object NetworkUnavailable : EvraRelTransportError("network unavailable")
    data class PayloadTooLarge(val byteCount: Long) :
        EvraRelTransportError("payload $byteCount bytes exceeds PIPE-03 cap")
    class RetryPolicyError(message: String) :
        EvraRelTransportError(message)
    /**
     * The message carries only the status code; the body, which may be null, stays in
     * responseBody.
     */
    data class ServerError(val statusCode: Int, val responseBody: String?) :
        EvraRelTransportError("server error status=$statusCode")
}
