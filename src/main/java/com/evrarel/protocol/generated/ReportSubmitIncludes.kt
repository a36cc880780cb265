/*
 * Serializable set of five Boolean flags, one per kind of data a report can include.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportSubmitIncludes(
    val logs: Boolean,
    val metadata: Boolean,
    val network: Boolean,
    val screenshot: Boolean,
    val uiTree: Boolean,
)
