/*
 * Enumerates device form factors; kotlinx.serialization encodes each entry as its @SerialName
 * string, which equals its value property.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class FormFactor(public val value: String) {
    @SerialName("desktop")
    Desktop("desktop"),
    @SerialName("phone")
    Phone("phone"),
    @SerialName("tablet")
    Tablet("tablet"),
    @SerialName("tv")
    Tv("tv"),
}
