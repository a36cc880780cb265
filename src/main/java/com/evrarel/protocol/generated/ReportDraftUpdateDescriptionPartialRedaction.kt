/*
 * Serializable start/end pair of Longs; nothing here enforces ordering or bounds.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportDraftUpdateDescriptionPartialRedaction(
    val end: Long,
    val start: Long,
)
