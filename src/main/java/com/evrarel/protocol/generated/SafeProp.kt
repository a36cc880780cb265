/*
 * Holds a JSON scalar that is a string, a boolean or a number, and converts it to and from JSON
 * with a custom serializer. Decoding reads the raw element and picks the variant by testing for a
 * string first, then a boolean, then a number. Encoding turns each variant back into the matching
 * JSON primitive. Both directions work only with kotlinx JSON encoders and decoders.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

@Serializable(with = SafeProp.Serializer::class)
sealed class SafeProp {
    class StringValue(val value: String) : SafeProp()
    class BoolValue(val value: Boolean) : SafeProp()
    class DoubleValue(val value: Double) : SafeProp()

    object Serializer : KSerializer<SafeProp> {
        /**
         * Declared as a string primitive, although the value written may also be a boolean or a
         * number.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.evrarel.protocol.generated.SafeProp", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): SafeProp {
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw SerializationException("SafeProp only supports JSON")
            val element = jsonDecoder.decodeJsonElement()
            val primitive = element as? JsonPrimitive
                ?: throw SerializationException("SafeProp value must be a JSON primitive")
            // Tested first so that a quoted "true" or "1" stays a string instead of becoming a
            // boolean or a number.
            if (primitive.isString) {
                return StringValue(primitive.content)
            }
            primitive.booleanOrNull?.let { return BoolValue(it) }
            // Unquoted numbers such as 3 or 2.5 both become DoubleValue.
            primitive.doubleOrNull?.let { return DoubleValue(it) }
            // Reached for JSON null, which is a primitive but neither a boolean nor a number.
            throw SerializationException("SafeProp primitive not boolean/number/string: ${primitive.content}")
        }

        override fun serialize(encoder: Encoder, value: SafeProp) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw SerializationException("SafeProp only supports JSON")
            val element: JsonPrimitive = when (value) {
                is StringValue -> JsonPrimitive(value.value)
                is BoolValue -> JsonPrimitive(value.value)
                is DoubleValue -> JsonPrimitive(value.value)
            }
            jsonEncoder.encodeJsonElement(element)
        }
    }
}
