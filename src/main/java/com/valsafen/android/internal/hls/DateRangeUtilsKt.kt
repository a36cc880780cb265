package com.valsafen.android.internal.hls

internal const val EXT_X_DATERANGE = "#EXT-X-DATERANGE:"

/**
 * Built on first use without synchronization, so it assumes access from a single thread.
 */
internal val ATTRIBUTE_REGEX by lazy(LazyThreadSafetyMode.NONE) {
    createAttributeRegex()
}

/**
 * Matches KEY=value or KEY="value", separated by commas. An unquoted value cannot contain a quote
 * or a comma.
 */
internal fun createAttributeRegex(): Regex = "\\s*([A-Z0-9-]+)=(?:([^\",]+)|\"([^\"]*)\")\\s*(?:,|$)".toRegex()

// A quoted value is kept as a string, an unquoted one is read as hex bytes or as a number.
internal fun parseCustomAttributeValue(value: String, quotedValue: String): Any {
    // A quoted empty string gives an empty quotedValue, so it falls through to the unquoted
    // branches.
    if (quotedValue.isNotEmpty()) {
        return quotedValue
    }
    if (value.startsWith("0x", ignoreCase = true)) {
        return value.removePrefix("0x").removePrefix("0X").hexToByteArray()
    }
    // Throws NumberFormatException for a non-numeric unquoted value, and that rejects the whole
    // tag.
    return value.toDouble()
}

/**
 * Throws on odd-length or non-hex input, so a bad SCTE-35 value makes the whole tag invalid.
 */
internal fun parseHexString(value: String): ByteArray = value.removePrefix("0x").removePrefix("0X").hexToByteArray()
