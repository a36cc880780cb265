/*
 * Lists renderer kinds, each serialized as its lowercase string tag rather than its Kotlin
 * constant name.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
enum class RendererHint(val value: String) {
    @SerialName("android") Android("android"),
    @SerialName("dom") DOM("dom"),
    @SerialName("rn-fabric") RnFabric("rn-fabric"),
    @SerialName("rn-paper") RnPaper("rn-paper"),
    @SerialName("uikit") Uikit("uikit");
}
