/*
 * Builds the key-system DRM configuration by hand from three optional members: customdata is read
 * as a string, and playready and widevine are each deserialized through Gson into the key-system
 * configuration class. A member that is absent gives null for that argument rather than an error.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration

import java.lang.reflect.Type

internal class KeyOSDRMConfigurationDeserializer : JsonDeserializer<KeyOSDRMConfiguration> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): KeyOSDRMConfiguration {
        val jsonObject = json.asJsonObject

        val customData = jsonObject.get("customdata")?.asString

        val playReady = jsonObject.get("playready")
            ?.let { context.deserialize<KeyOSKeySystemConfiguration>(it, KeyOSKeySystemConfiguration::class.java) }
        val widevine = jsonObject.get("widevine")
            ?.let { context.deserialize<KeyOSKeySystemConfiguration>(it, KeyOSKeySystemConfiguration::class.java) }

        // Arguments follow the constructor's order, with widevine before playReady, which differs
        // from the order in which they are read above.
        return KeyOSDRMConfiguration(customData, widevine, playReady)
    }
}
