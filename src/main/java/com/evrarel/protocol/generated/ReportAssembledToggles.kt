package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/**
 * The toggles applied for this report.
 */
@Serializable
public data class ReportAssembledToggles(
    val logs: Boolean,
    val metadata: Boolean,
    val network: Boolean,
    val screenshot: Boolean,
    val uiTree: Boolean,
)
