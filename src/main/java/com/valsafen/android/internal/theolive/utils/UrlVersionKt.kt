/*
 * Any URL without /v3/ or /v2/distributions/ is treated as V1.
 */
package com.valsafen.android.internal.theolive.utils

internal fun tryToGuessVersion(url: String): ApiVersion {
    return if (url.contains("/v3/")) ApiVersion.V3
    else if (url.contains("/v2/distributions/")) ApiVersion.V2
    else ApiVersion.V1
}
