/*
 * Serializable record of an SDK's form factor, name, platform and version string.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class SDK(
    val formFactor: FormFactor,
    val name: Name,
    val platform: Platform,
    val version: String,
)
