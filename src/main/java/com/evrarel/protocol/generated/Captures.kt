/*
 * Serializable record of five Boolean flags, each required when decoding since none has a default.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class Captures(
    val focus: Boolean,
    val logs: Boolean,
    val network: Boolean,
    val screenshot: Boolean,
    val uiTree: Boolean
)
