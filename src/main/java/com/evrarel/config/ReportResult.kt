/*
 * Three report outcomes: two carry a report UUID, and cancellation carries only a reason.
 */
package com.evrarel.config

import java.util.UUID

sealed class ReportResult {
    data class Submitted(val reportId: UUID) : ReportResult()
    data class Queued(val reportId: UUID) : ReportResult()
    data class Cancelled(val reason: String) : ReportResult()
}
