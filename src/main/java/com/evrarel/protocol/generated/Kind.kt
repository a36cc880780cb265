/*
 * Enumerates media kinds; each entry serializes as its @SerialName string, which equals its value.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Kind(public val value: String) {
    /**
     * Multi-word kinds use hyphens on the wire, as in "annotated-screenshot".
     */
    @SerialName("annotated-screenshot")
    AnnotatedScreenshot("annotated-screenshot"),
    @SerialName("audio")
    Audio("audio"),
    @SerialName("other")
    Other("other"),
    @SerialName("screenshot")
    Screenshot("screenshot"),
    @SerialName("video")
    Video("video"),
}
