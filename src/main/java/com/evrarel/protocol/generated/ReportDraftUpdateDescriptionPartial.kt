/*
 * Serializable value pairing description text with a list of redaction ranges.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportDraftUpdateDescriptionPartial(
    val redactions: List<ReportDraftUpdateDescriptionPartialRedaction>,
    val text: String,
)
