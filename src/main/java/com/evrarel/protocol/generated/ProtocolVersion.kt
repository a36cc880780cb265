/*
 * The only version, The10, is written as "1.0" on the wire, not as its name.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ProtocolVersion(
    public val `value`: String,
) {
  @SerialName("1.0")
  The10("1.0"),
}
