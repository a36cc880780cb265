/*
 * Serializable relay message describing an assembled report: correlation id, counts, MIME type,
 * size, toggles and an optional tree that decodes as null when absent.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as a RelayMessage, this name is written as the type discriminator.
 */
@SerialName("report.assembled")
@Serializable
data class ReportAssembled(
    @SerialName("correlation_id")
    val correlationId: String,
    val counts: ReportAssembledCounts,
    val mime: String,
    val size: Long,
    val toggles: ReportAssembledToggles,
    val tree: ReportAssembledTree? = null,
) : RelayMessage()
