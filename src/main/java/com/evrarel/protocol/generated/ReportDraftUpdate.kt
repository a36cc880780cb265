/*
 * Relay message tagged report.draft.update: a correlation id plus an optional partial description
 * and title.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept input that lacks either optional field.
 */
@Serializable
@SerialName("report.draft.update")
data class ReportDraftUpdate(
    @SerialName("correlation_id") val correlationId: String,
    @SerialName("description_partial") val descriptionPartial: ReportDraftUpdateDescriptionPartial? = null,
    val title: String? = null,
) : RelayMessage()
