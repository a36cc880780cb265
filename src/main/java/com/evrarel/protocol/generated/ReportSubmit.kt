package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Relay message that submits a report. */
@SerialName("report.submit")
@Serializable
data class ReportSubmit(
    val annotations: List<ReportSubmitAnnotation>,
    @SerialName("correlation_id")
    val correlationId: String,
    val description: ReportSubmitDescription,
    val includes: ReportSubmitIncludes,
    val reportTarget: ReportSubmitReportTarget? = null,
    val title: String
) : RelayMessage()
