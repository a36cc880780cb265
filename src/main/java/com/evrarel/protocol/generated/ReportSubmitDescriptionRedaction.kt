/*
 * Serializable redaction range held as two Long values, start and end.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportSubmitDescriptionRedaction(
    val end: Long,
    val start: Long,
)
