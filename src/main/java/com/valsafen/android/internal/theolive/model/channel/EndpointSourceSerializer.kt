/*
 * Encodes and decodes an endpoint's src, which arrives either as a plain JSON string or as a
 * millicast object. Decoding works only with kotlinx.serialization's Json format, because it reads
 * the raw JsonElement and picks the subtype from its shape.
 */
package com.valsafen.android.internal.theolive.model.channel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The 'src' field is either a plain URL string or a millicast object
internal class EndpointSourceSerializer : KSerializer<DiscoveryV3Response.EndpointSource> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DiscoveryV3Response.EndpointSource", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: DiscoveryV3Response.EndpointSource,
    ) {
        when (value) {
            is DiscoveryV3Response.EndpointSource.Simple -> {
                encoder.encodeString(value.value)
            }
            is DiscoveryV3Response.EndpointSource.Millicast -> {
                // A millicast value is written as a full object by its own generated serializer,
                // the same one used to read it back.
                encoder.encodeSerializableValue(DiscoveryV3Response.EndpointSource.Millicast.serializer(), value)
            }
        }
    }

    override fun deserialize(decoder: Decoder): DiscoveryV3Response.EndpointSource {
        // A non-Json decoder, a non-string primitive such as 5 or true, and an array each end in
        // IllegalArgumentException, which tryParseDiscoveryResponseV3 turns into null.
        require(decoder is JsonDecoder)
        val jsonElement = decoder.decodeJsonElement()
        return when (jsonElement) {
            is JsonPrimitive -> {
                require(jsonElement.isString)
                DiscoveryV3Response.EndpointSource.Simple(value = jsonElement.content)
            }
            is JsonObject -> {
                decoder.json.decodeFromJsonElement(DiscoveryV3Response.EndpointSource.Millicast.serializer(), jsonElement)
            }
            else -> throw IllegalArgumentException("'src' field should be either a string or a millicast object.")
        }
    }
}
