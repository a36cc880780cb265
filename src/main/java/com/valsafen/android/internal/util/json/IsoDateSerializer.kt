/*
 * Converts Date values to and from ISO 8601 strings. Writing always produces UTC with three-digit
 * milliseconds and a literal Z. Reading first normalizes an hour-only offset and then tries three
 * patterns in a fixed order until one parses. SimpleDateFormat keeps mutable parse state, and
 * DateSerializer wraps this class so that each thread has its own instance.
 */
package com.valsafen.android.internal.util.json

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal class IsoDateSerializer : KSerializer<Date> {

    private val outputFormat: SimpleDateFormat
    private val inputFormats: List<SimpleDateFormat>

    /**
     * Marks Date as a primitive string on the wire.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.util.Date", PrimitiveKind.STRING)

    init {
        val locale = Locale.US
        // Because the zone is UTC, the hours and minutes written match the literal Z appended
        // after them.
        outputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // Create a list of input formats with an explicit order.
        inputFormats = mutableListOf<SimpleDateFormat>().apply {
            // Format with three-digit milliseconds and "XXX" time zone.
            add(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", locale).apply {
                // An explicit offset in the text overrides this zone, and the XXX pattern also
                // accepts a bare Z.
                timeZone = TimeZone.getTimeZone("UTC")
            })
            // Format with three-digit milliseconds and "Z" time zone.
            add(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale).apply {
                // Here Z is only a literal, so this UTC zone is what makes the parsed time UTC.
                timeZone = TimeZone.getTimeZone("UTC")
            })
            // Format without milliseconds, but with "Z" time zone.
            add(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            })
        }
    }

    override fun deserialize(decoder: Decoder): Date {
        val dateString = decoder.decodeString()
        // An offset that has only hours gets :00 appended, which the XXX pattern accepts; for
        // example, ...33.435+02 becomes ...33.435+02:00.
        val normalizedDateString = dateString.replace(Regex("([+-]\\d{2})$"), "$1:00")
        inputFormats.forEach { format ->
            try {
                // The first pattern that parses wins, and the exception from each mismatch is
                // swallowed by the catch below.
                return format.parse(normalizedDateString)!!
            } catch (e: Exception) {
                // Ignore, try the next format.
            }
        }
        // Reached only when all three patterns fail; the message shows the normalized string, not
        // the raw input.
        throw IllegalArgumentException("Invalid date format: $normalizedDateString")
    }

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(outputFormat.format(value))
    }
}
