/*
 * Per-kind tallies for a report, serialized under their Kotlin property names.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportAssembledCounts(
    val logs: Long,
    val network: Long,
    val uiTreeNodes: Long,
)
