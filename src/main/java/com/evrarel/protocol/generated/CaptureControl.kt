/*
 * Serializable record of required included and excluded string lists and an optional
 * degradedReason.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class CaptureControl(
    val degradedReason: String? = null,
    val excluded: List<String>,
    val included: List<String>
)
