/*
 * Exposes two codec instances, http and local, as static Java fields. The constructor is internal,
 * so only this module creates codecs, and both instances behave the same.
 */
package com.valsafen.android.internal.util

/**
 * Stand-in for the SDK's hidden codec, which encodes the licence and the analytics payload. No
 * working codec is written here: encoding fails with an UnsupportedOperationException and decoding
 * gives nothing, so an encoded licence is never read and is refused as invalid.
 */
object Codecs {

    class Codec internal constructor() {
        fun encode(value: String?): String =
            throw UnsupportedOperationException("The codec is not available")

        fun decode(value: String): String? = null
    }

    @JvmField
    val http = Codec()

    @JvmField
    val local = Codec()
}
