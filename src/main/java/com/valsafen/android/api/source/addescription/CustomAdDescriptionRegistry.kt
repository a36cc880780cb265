package com.valsafen.android.api.source.addescription

import com.valsafen.android.api.source.AdIntegration
import java.util.HashMap

/**
 * Singleton registry (de)serializing custom [CustomAdDescription]s.
 */
object CustomAdDescriptionRegistry {

  /**
   * Plain HashMap without locking; a later registration under the same identifier replaces the
   * earlier serializer.
   */
  private val serializers: HashMap<String, CustomAdDescriptionSerializer> = hashMapOf()

  @JvmStatic
  fun deserialize(integrationId: String, json: String): CustomAdDescription? {
    // Returns null when no serializer is registered for the identifier, rather than throwing.
    return serializers[integrationId]?.fromJson(json)
  }

  /**
   * Registers custom [CustomAdDescription] serialization with the registry.
   *
   * @param customIntegration Custom integration identifier, supported by the [CustomAdDescription] & [CustomAdDescriptionSerializer]
   * @param serializer Valid serializer for the custom [CustomAdDescription]
   *
   * @throws IllegalArgumentException if [customIntegration] collides with a built-in [AdIntegration].
   */
  @JvmStatic
  fun register(customIntegration: String, serializer: CustomAdDescriptionSerializer) {
    // Same collision rule as the AdDescription constructor, so a registered identifier can always
    // be built.
    require(AdIntegration.from(customIntegration) == null) { "Custom ad integration identifier must not collide with built-in ${AdIntegration.from(customIntegration)} integration" }
    serializers[customIntegration] = serializer
  }

  @JvmStatic
  fun serialize(value: CustomAdDescription): String? {
    // Null when the description's identifier was never registered.
    return serializers[value.customIntegration]?.toJson(value)
  }
}
