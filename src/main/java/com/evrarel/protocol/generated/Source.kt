/*
 * Enumerates five sources, from keyboard to touch; each one serializes as the lowercase string
 * that its value field also holds.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Source(val value: String) {
    @SerialName("keyboard") Keyboard("keyboard"),
    @SerialName("mouse") Mouse("mouse"),
    @SerialName("programmatic") Programmatic("programmatic"),
    @SerialName("remote") Remote("remote"),
    @SerialName("touch") Touch("touch"),
}
