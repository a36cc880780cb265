/*
 * Enumerates UI node kinds; each entry serializes as its @SerialName string, which equals its
 * value.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class NodeKind(public val value: String) {
    @SerialName("compose")
    Compose("compose"),
    @SerialName("dom")
    DOM("dom"),
    @SerialName("view")
    View("view"),
}
