/*
 * Classifies a failed upload for a replay. An I/O error decides first, then a numeric Retry-After
 * header, then the status.
 */
package com.evrarel.transport

/** Whether a failed upload is worth queueing for a later replay. */
internal object RetryPolicy {
    sealed class Classification {
        object Retryable : Classification()
        data class RetryAfter(val seconds: Long) : Classification()
        object Terminal : Classification()
    }

    /** An I/O error, 429 or 5xx is retryable, a Retry-After in seconds says when; any other answer is terminal. */
    fun classify(statusCode: Int?, headers: Map<String, String>, transportError: Throwable?): Classification {
        if (transportError != null) return Classification.Retryable
        // This check comes before the status, so any answer that carries whole seconds gives
        // RetryAfter. An HTTP-date value fails toLongOrNull and falls through, so a 503 with a
        // date is Retryable.
        headers.entries.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
            ?.value?.trim()?.toLongOrNull()?.let { return Classification.RetryAfter(it) }
        return when (statusCode) {
            429, in 500..599 -> Classification.Retryable
            else -> Classification.Terminal
        }
    }
}
