/*
 * Holds the fallback license URLs that IrdetoIntegration's two factories use when a request
 * arrives without a URL.
 */
package com.valsafen.android.internal.contentprotection.vendor

internal object IrdetoDefaultUrls {
    const val defaultPlayReadyLicenseUrl =
        "https://emeademo.dev.ott.irdeto.com/playready/rightsmanager.asmx"
    const val defaultWidevineLicenseUrl =
        "https://emeademo.dev.ott.irdeto.com/Widevine/getlicense"
}
