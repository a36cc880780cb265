/*
 * Serializable description holding free text alongside a list of start/end redaction ranges.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportSubmitDescription(
    val redactions: List<ReportSubmitDescriptionRedaction>,
    val text: String,
)
