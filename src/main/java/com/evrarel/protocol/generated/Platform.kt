/*
 * Lists the client platforms the protocol can name; each constant is serialized by its @SerialName
 * text, which is the same string as its value property.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Platform(
    public val `value`: String,
) {
  @SerialName("android")
  Android("android"),
  @SerialName("androidtv")
  Androidtv("androidtv"),
  @SerialName("ios")
  Ios("ios"),
  @SerialName("tizen")
  Tizen("tizen"),
  @SerialName("tvos")
  Tvos("tvos"),
  @SerialName("web")
  Web("web"),
  @SerialName("webos")
  Webos("webos"),
}
