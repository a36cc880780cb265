package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/** The point the phone reported on the screenshot, as [x, y]. */
@Serializable
data class ReportSubmitReportTarget(
    val point: List<Double>,
)
