/*
 * Picks a concrete DRM configuration class from the "integration" value and lets the Gson context
 * parse the same object as that class. Custom configurations, and objects without the key, are
 * parsed as the base DRMConfiguration by a private plain Gson instance. The adapter implements
 * only deserialization.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.ConaxDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration

import java.lang.reflect.Type

internal class DRMConfigurationAdapter : JsonDeserializer<DRMConfiguration> {

    /**
     * A fresh Gson has none of the registered adapters, so parsing DRMConfiguration with it cannot
     * come back into this deserializer. Nested values then use Gson's defaults, so any byte array
     * expects a JSON array of numbers rather than a Base64 string.
     */
    private val gson = Gson()

    override fun deserialize(
        json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
    ): DRMConfiguration {
        // asJsonObject throws if the element is not a JSON object.
        return if (json.asJsonObject.has("integration")) {
            val integrationStr = json.asJsonObject.get("integration").asString
            // Each known id maps to exactly one class. A name that DRMIntegrationId.from cannot
            // match gives null, and that ends in a JsonParseException.
            when (DRMIntegrationId.from(integrationStr)) {
                DRMIntegrationId.TITANIUM -> context.deserialize(json, TitaniumDRMConfiguration::class.java)
                DRMIntegrationId.VUDRM -> context.deserialize(json, VudrmDRMConfiguration::class.java)
                DRMIntegrationId.KEYOS -> context.deserialize(json, KeyOSDRMConfiguration::class.java)
                DRMIntegrationId.CONAX -> context.deserialize(json, ConaxDRMConfiguration::class.java)
                DRMIntegrationId.DRMTODAY -> context.deserialize(json, DRMTodayConfiguration::class.java)
                DRMIntegrationId.IRDETO -> context.deserialize(json, IrdetoConfiguration::class.java)
                DRMIntegrationId.XSTREAM -> context.deserialize(json, XstreamConfiguration::class.java)
                DRMIntegrationId.AXINOM -> context.deserialize(json, AxinomDRMConfiguration::class.java)
                DRMIntegrationId.AZURE -> context.deserialize(json, AzureDRMConfiguration::class.java)
                // CUSTOM keeps the base type, so only the common DRMConfiguration fields are
                // filled.
                DRMIntegrationId.CUSTOM -> gson.fromJson(json, DRMConfiguration::class.java)
                null -> throw JsonParseException("DRM Integration does not exist")
            }
        } else {
            // Without an integration key, the object is treated exactly like CUSTOM.
            gson.fromJson(json, DRMConfiguration::class.java)
        }
    }
}
