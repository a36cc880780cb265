/*
 * Relay message serialized under the name report.request, whose only field is correlation_id,
 * written under that snake_case key.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("report.request")
data class ReportRequest(
    @SerialName("correlation_id") val correlationId: String,
) : RelayMessage()
