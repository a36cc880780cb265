/*
 * Fallback license URLs and an authorization header name for the KeyOS integration's two
 * key-system factories.
 */
package com.valsafen.android.internal.contentprotection.vendor

internal object KeyOsDefaultUrls {
    const val defaultPlayReadyLicenseUrl =
        "https://pr-keyos.licensekeyserver.com/core/rightsmanager.asmx"
    const val defaultWidevineLicenseUrl =
        "https://wv-keyos.licensekeyserver.com/"
    const val authorizationHeader = "x-keyos-authorization"
}
