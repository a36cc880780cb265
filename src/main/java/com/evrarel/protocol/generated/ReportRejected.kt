/*
 * Relay message serialized under the name report.rejected, with a reason; correlation_id may be
 * omitted, and decoding then yields null.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("report.rejected")
data class ReportRejected(
    @SerialName("correlation_id") val correlationId: String? = null,
    val reason: String,
) : RelayMessage()
