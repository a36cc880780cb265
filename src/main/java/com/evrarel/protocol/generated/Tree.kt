/*
 * Two tree kinds, each serialized as the camel-case string that value also stores.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Tree(val value: String) {
    @SerialName("reactTree") ReactTree("reactTree"),
    @SerialName("uiTree") UITree("uiTree"),
}
