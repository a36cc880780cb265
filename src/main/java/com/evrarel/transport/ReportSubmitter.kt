package com.evrarel.transport

import android.util.Log
import com.evrarel.EvraRel
import com.evrarel.config.IngestEndpoint
import com.evrarel.config.ReportResult
import com.evrarel.config.EvraRelConfig
import com.evrarel.outbox.JSONLOutbox
import com.evrarel.outbox.OutboxEntry
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Multipart-uploads the envelope and attachments to the ingest endpoint.
 * On transport/server failure delegates to [JSONLOutbox] (via [RetryPolicy]).
 *
 * Uses an isolated OkHttp client (not the app's).
 * [getEndpointUrl] is resolved per-attempt.
 * The idempotency key is supplied by the caller and stored with queued entries for retries.
 */
internal class ReportSubmitter(
    private val config: EvraRelConfig,
    private val outbox: JSONLOutbox,
    private val uploader: MultipartUploader = MultipartUploader(buildIsolatedClient()),
    /** Explicit URL override for tests; when null, resolved per-attempt from [IngestEndpoint]. */
    private val endpointOverride: String? = null,
) {

    data class Attachment(
        val name: String,
        val filename: String,
        val contentType: String,
        val data: ByteArray,
        val sha256Hex: String,
    ) {
        /**
         * ByteArray has identity equality in a data class, so equals and hashCode are overridden
         * to compare data by content; the two must stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false
            return name == other.name && filename == other.filename &&
                contentType == other.contentType && data.contentEquals(other.data) &&
                sha256Hex == other.sha256Hex
        }
        override fun hashCode(): Int {
            var r = name.hashCode()
            r = 31 * r + filename.hashCode()
            r = 31 * r + contentType.hashCode()
            r = 31 * r + data.contentHashCode()
            r = 31 * r + sha256Hex.hashCode()
            return r
        }
    }

    /**
     * Resolve the endpoint URL per-attempt. Called at upload time,
     * not at construction time, so a changed endpoint is picked up
     * without reconstructing ReportSubmitter.
     */
    private fun getEndpointUrl(): String =
        endpointOverride ?: IngestEndpoint.url

    /**
     * Returns Submitted on 2xx or Queued when the failure is retryable; terminal failures throw
     * EvraRelTransportError instead of returning a result.
     */
    suspend fun submit(
        envelopeBytes: ByteArray,
        idempotencyKey: String,
        attachments: List<Attachment>,
        reportId: UUID = UUID.randomUUID(),
    ): ReportResult {
        // Capture gate closed: cancel without uploading or queueing.
        if (!EvraRel.captureGate) return ReportResult.Cancelled("kill_switch")
        // Only the payload fields go into the multipart body; sha256Hex is carried only into the
        // outbox entry.
        val parts = attachments.map { MultipartUploader.Part(it.name, it.filename, it.data, it.contentType) }
        return try {
            val result = uploader.upload(getEndpointUrl(), config.sdkKey, idempotencyKey, envelopeBytes, parts)
            when (result.statusCode) {
                in 200..299 -> ReportResult.Submitted(reportId)
                else -> when (val cls = RetryPolicy.classify(result.statusCode, result.headers, null)) {
                    RetryPolicy.Classification.Retryable,
                    is RetryPolicy.Classification.RetryAfter -> {
                        // The entry keeps the caller's idempotency key and reportId, so a later
                        // drain that repeats an upload the server already received can be
                        // deduplicated, and the Queued id matches what is stored.
                        outbox.enqueue(toEntry(reportId, envelopeBytes, idempotencyKey, attachments))
                        ReportResult.Queued(reportId)
                    }
                    // Terminal server statuses are thrown, not queued, so the report is not
                    // retried.
                    RetryPolicy.Classification.Terminal -> {
                        android.util.Log.w("EvraRel.transport", "submit failed (server status=${result.statusCode})")
                        throw EvraRelTransportError.ServerError(result.statusCode, result.responseBodyPreview)
                    }
                }
            }
        } catch (e: java.io.IOException) {
            // Same RetryPolicy classifier used for the HTTP-error path above;
            // retryable transport errors are queued, anything terminal
            // surfaces as NetworkUnavailable without an outbox write.
            when (RetryPolicy.classify(statusCode = null, headers = emptyMap(), transportError = e)) {
                RetryPolicy.Classification.Retryable,
                is RetryPolicy.Classification.RetryAfter -> {
                    outbox.enqueue(toEntry(reportId, envelopeBytes, idempotencyKey, attachments))
                    ReportResult.Queued(reportId)
                }
                // Terminal transport errors surface as NetworkUnavailable with nothing written to
                // the outbox.
                RetryPolicy.Classification.Terminal -> {
                    android.util.Log.w("EvraRel.transport", "submit failed (network error: ${e.javaClass.simpleName})")
                    throw EvraRelTransportError.NetworkUnavailable
                }
            }
        }
    }

    /**
     * Replays queued entries under their stored idempotency key; any exception, including a
     * non-IOException, counts as a failed attempt (false) rather than escaping the drain.
     */
    suspend fun drainOutbox() {
        if (!EvraRel.captureGate) return
        outbox.drain { entry ->
            try {
                val parts = entry.attachmentRefs.map {
                    MultipartUploader.Part(it.name, it.filename, it.data, it.contentType)
                }
                val result = uploader.upload(
                    getEndpointUrl(), config.sdkKey, entry.idempotencyKey, entry.envelopeBytes, parts
                )
                // Only 2xx counts as delivered; a terminal 4xx here is reported as failure the
                // same as a retryable one, because this lambda does not consult RetryPolicy.
                result.statusCode in 200..299
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * createdAtMs is taken when the entry is queued, not when the report was first attempted.
     */
    private fun toEntry(
        reportId: UUID,
        envelopeBytes: ByteArray,
        idempotencyKey: String,
        attachments: List<Attachment>,
    ) = OutboxEntry(
        reportId = reportId.toString(),
        createdAtMs = System.currentTimeMillis(),
        envelopeBytes = envelopeBytes,
        idempotencyKey = idempotencyKey,
        attachmentRefs = attachments.map {
            // Attachment bytes are stored inline in the entry, so a queued report keeps every
            // attachment's data until it is drained.
            OutboxEntry.AttachmentRef(it.name, it.filename, it.contentType, it.data, it.sha256Hex)
        },
    )

    /**
     * Timeouts are 10 s to connect and 60 s each for reads and writes, allowing for large
     * attachment uploads.
     */
    companion object {
        /** Construct an OkHttpClient isolated from the host app's client. */
        internal fun buildIsolatedClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
