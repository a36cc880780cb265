/*
 * Decides whether a license allows the player to run, whether it unlocks a given feature, and
 * whether each media source's host is among its permitted source domains. Each check returns a
 * LicenseStatus on its own and reads nothing but its arguments, so callers choose which checks to
 * run and in what order. Only the player check can report EXPIRED. Source checking reduces each
 * URL to its host and delegates the comparison to matchesDomain, which handles wildcard, exact,
 * IP-range and sub-domain entries.
 */
package com.valsafen.android.internal.license

import android.util.Log
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.util.Logger2
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern

internal class LicenseValidator {

    enum class LicenseStatus {
        VALID, EXPIRED, INVALID
    }

    /**
     * The order of checks decides the outcome: an invalid license that is also past its date
     * reports INVALID, not EXPIRED.
     */
    fun checkPlayerLicense(licenseData: LicenseData?): LicenseStatus {
        if (licenseData == null) {
            return LicenseStatus.INVALID
        }

        if (!licenseData.isValid) {
            return LicenseStatus.INVALID
        }
        val sdks: List<String>? = licenseData.sdks
        // At least one of the three platform ids must be present; an empty list fails.
        if (sdks.isNullOrEmpty() || !(sdks.contains("android")
                    || sdks.contains("androidtv")
                    || sdks.contains("firetv"))
        ) {
            return LicenseStatus.INVALID
        }
        // The comparison is inclusive, so a license is still VALID at its exact expirationDate,
        // and Long.MAX_VALUE never expires.
        return if (System.currentTimeMillis() <= licenseData.expirationDate) {
            LicenseStatus.VALID
        } else LicenseStatus.EXPIRED
    }

    fun checkFeatureLicense(license: LicenseData, feature: Feature): LicenseStatus {
        // Only looks for the feature's id; it ignores expiry and isValid.
        return if (license.features != null && license.features.contains(feature.id)) {
            LicenseStatus.VALID
        } else LicenseStatus.INVALID
    }

    fun checkPlayerLicenseForSource(
        license: LicenseData,
        sourceDescription: SourceDescription?,
    ): LicenseStatus {
        // A null source, an empty domain list or any "*" entry allows every source without
        // inspecting URLs.
        if (sourceDescription == null || license.domainsSource.isEmpty() || license.domainsSource.contains(
                "*"
            )
        ) {
            return LicenseStatus.VALID
        }
        // Every source must pass; the first failing one returns INVALID, and an empty sources list
        // returns VALID.
        for (source in sourceDescription.sources) {
            val src = source.src
            var status: LicenseStatus
            status = try {
                val uri = URI(src)
                // Only schemes in WEB_PROTOCOLS and scheme-relative URLs are domain-checked. For
                // example, "//media.example.com/a.m3u8" is checked against host media.example.com,
                // while a URL with no scheme and no leading "//" skips the check.
                if (LicenseConstants.WEB_PROTOCOLS.contains(uri.scheme) || uri.toString()
                        .startsWith("//")
                ) {
                    val permittedDomainsForSource = license.domainsSource
                    // a source is only allowed to load if one of the permitted domains
                    // matches the domain of the source
                    if (permittedDomainsForSource
                            .any { s: String ->
                                matchesDomain(
                                    uri.host,
                                    s
                                )
                            }
                    ) {
                        LicenseStatus.VALID
                    } else {
                        LicenseStatus.INVALID
                    }
                } else {
                    // custom URIs are always allowed
                    LicenseStatus.VALID
                }
            } catch (e: URISyntaxException) {
                // A URL that fails to parse prints its stack trace and is not rejected.
                e.printStackTrace()
                // any issue when parsing the URL is treated as valid
                LicenseStatus.VALID
            }
            if (status != LicenseStatus.VALID) {
                return LicenseStatus.INVALID
            }
        }
        return LicenseStatus.VALID
    }

    companion object {
        /**
         * Tries in turn: a wildcard entry, an exact match, an ip-range entry, then a sub-domain
         * suffix. The first match returns true.
         */
        fun matchesDomain(deviceDomain: String?, permittedDomain: String): Boolean {
            if (deviceDomain == null) {
                return false
            }
            // Only the permitted entry is trimmed; the device host instead loses any trailing
            // dots, so "example.com." compares as "example.com".
            val pd = permittedDomain.trim()
            // wildcard domain
            if ("*" == pd) {
                return true
            }
            val dd = deviceDomain.replace("\\.+$".toRegex(), "")

            // simple case, exact match
            if (pd == dd) {
                return true
            }

            // advanced case, IP range domain
            if (pd.startsWith("ip-range(")) {
                try {
                    val matcher = LicenseConstants.COMPILED_IP_PATTERN.matcher(pd)
                    if (matcher.matches()) {
                        val mr = matcher.toMatchResult()
                        if (mr.groupCount() == 4) {
                            val pattern = Pattern
                                .compile(
                                    "^"
                                            + mr.group(1)
                                            + "\\."
                                            + octetPattern(mr.group(2))
                                            + "\\."
                                            + octetPattern(mr.group(3))
                                            + "\\."
                                            + octetPattern(mr.group(4))
                                            + '$'
                                )
                            // A well-formed range returns its result here, so a non-matching IP
                            // never reaches the sub-domain test.
                            return pattern.matcher(dd).matches()
                        }
                    }
                } catch (e: Exception) {
                    // Errors are logged only when the tag is enabled; otherwise they pass
                    // silently.
                    if (Logger2.isTagEnabled("THEO_License")) {
                        val msg = "Error while checking ip-range domain: " + e.message
                        Log.e("THEO_License", msg)
                        Logger2.dispatchLog(Log.ERROR, "THEO_License", msg)
                    }
                }
            }

            // final case: allow for sub-domains
            return dd.endsWith(".$pd")
        }

        // a '*' octet matches any value from 0 to 255
        private fun octetPattern(group: String): String =
            if (group == "*") "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" else group
    }
}
