/*
 * Constants for checking sources against a license's permitted domains: the web schemes whose host
 * is checked, and a pattern that captures the four octets of an ip-range entry in groups one to
 * four.
 */
package com.valsafen.android.internal.license

import java.util.regex.Pattern

internal object LicenseConstants {

    /**
     * The schemes of sources whose host the license's permitted domains must match.
     */
    val WEB_PROTOCOLS = setOf("http", "https")

    /**
     * A permitted domain `ip-range(a.b.c.d)`: the four octets, the last three possibly `*`.
     */
    val COMPILED_IP_PATTERN: Pattern =
        Pattern.compile("^ip-range\\((\\d{1,3})\\.(\\d{1,3}|\\*)\\.(\\d{1,3}|\\*)\\.(\\d{1,3}|\\*)\\)$")
}
