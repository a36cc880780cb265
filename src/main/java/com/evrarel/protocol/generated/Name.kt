/*
 * Enumerates the evrarel client names; each entry is written and read as its @SerialName string,
 * identical to its value.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Name(public val value: String) {
    @SerialName("evrarel-android")
    EvrarelAndroid("evrarel-android"),
    @SerialName("evrarel-ios")
    EvrarelIos("evrarel-ios"),
    @SerialName("evrarel-react")
    EvrarelReact("evrarel-react"),
    /**
     * Hyphens join every word, giving "evrarel-react-native".
     */
    @SerialName("evrarel-react-native")
    EvrarelReactNative("evrarel-react-native"),
}
