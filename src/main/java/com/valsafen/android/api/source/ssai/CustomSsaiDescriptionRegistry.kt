package com.valsafen.android.api.source.ssai

/**
 * A registry of serializers for custom integrations of [CustomSsaiDescription].
 *
 * In order to support third-party customizations embedded in ValsaFen's [SourceDescription], it is necessary to provide a serializer for
 * each of each provider's custom integrations, which will parse and serialize the custom integration description from and to the JSON format
 * for ValsaFen's [SourceDescription].
 */
object CustomSsaiDescriptionRegistry {

    /**
     * Keyed by custom integration identifier. A plain HashMap with no locking, so registration and
     * lookup are expected to happen on one thread or be otherwise ordered.
     */
    private val serializers = hashMapOf<String, CustomSsaiDescriptionSerializer>()

    /**
     * Registers a serializer for the given custom integration.
     */
    @JvmStatic
    fun register(customIntegration: String, serializer: CustomSsaiDescriptionSerializer) {
        // Registering the same identifier again replaces the earlier serializer.
        serializers[customIntegration] = serializer
    }

    @JvmStatic
    fun deserialize(integrationId: String, json: String): CustomSsaiDescription? {
        // Returns null when no serializer is registered for the identifier, instead of throwing.
        return serializers[integrationId]?.fromJson(json)
    }

    @JvmStatic
    fun serialize(value: CustomSsaiDescription): String? {
        // Looks up by the value's own customIntegration, so a value whose integration was never
        // registered serializes to null.
        return serializers[value.customIntegration]?.toJson(value)
    }
}
