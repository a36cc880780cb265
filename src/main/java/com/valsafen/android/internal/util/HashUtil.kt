/*
 * Static helper that hashes a string with MD5; each digest byte becomes two hex digits, so the
 * result is always 32 characters.
 */
package com.valsafen.android.internal.util

import java.security.MessageDigest

object HashUtil {

    /**
     * The MD5 digest of the UTF-8 bytes of [value], as 32 lower-case hex digits.
     */
    @JvmStatic
    fun md5(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
