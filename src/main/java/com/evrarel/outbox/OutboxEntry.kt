/*
 * Serializable outbox record for a report that ingest has not accepted: the envelope's bytes, the
 * idempotency key a replay sends again, and each attachment with its own bytes and SHA-256 hash.
 */
package com.evrarel.outbox

import kotlinx.serialization.Serializable

/** A report that ingest did not take yet, kept with its parts and idempotency key for a replay. */
@Serializable
data class OutboxEntry(
    val reportId: String,
    val createdAtMs: Long,
    val envelopeBytes: ByteArray,
    val idempotencyKey: String,
    val attachmentRefs: List<AttachmentRef>,
) {
    @Serializable
    data class AttachmentRef(
        val name: String,
        val filename: String,
        val contentType: String,
        val data: ByteArray,
        val sha256Hex: String,
    )
}
