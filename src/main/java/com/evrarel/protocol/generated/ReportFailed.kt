/*
 * Relay message serialized under the name report.failed, with a required correlation_id and a
 * failure reason.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("report.failed")
data class ReportFailed(
    @SerialName("correlation_id") val correlationId: String,
    val reason: String,
) : RelayMessage()
