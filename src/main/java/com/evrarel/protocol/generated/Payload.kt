/*
 * Describes one serializable payload whose sections are all optional; annotations, logs, network
 * and redactions stay untyped JSON arrays.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Every property defaults to null, so JSON missing any of these keys still decodes.
 */
@Serializable
data class Payload(
    val annotations: JsonArray? = null,
    val extra: kotlin.String? = null,
    val focus: Focus? = null,
    val logs: JsonArray? = null,
    val network: JsonArray? = null,
    val reactTree: ReactTree? = null,
    val redactions: JsonArray? = null,
    val reportTarget: List<ReportTarget>? = null,
    val uiTree: UITree? = null,
)
