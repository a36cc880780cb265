/*
 * Serializable record pairing an App and Device with an optional route that defaults to null when
 * absent.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class Context(
    val app: App,
    val device: Device,
    val route: String? = null,
)
