/*
 * Relay message tagged report.completed when serialized, carrying correlation and event ids under
 * snake_case keys.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("report.completed")
data class ReportCompleted(
    @SerialName("correlation_id") val correlationId: String,
    @SerialName("event_id") val eventId: String,
) : RelayMessage()
