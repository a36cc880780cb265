package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Signals that the report identified by [correlationId] was cancelled.
 */
@Serializable
@SerialName("report.cancelled")
public data class ReportCancelled(
    @SerialName("correlation_id") val correlationId: String,
) : RelayMessage()
