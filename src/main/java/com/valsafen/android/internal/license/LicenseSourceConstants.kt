/*
 * Holds the log tag and the session storage key under which the license is cached.
 */
package com.valsafen.android.internal.license

internal object LicenseSourceConstants {

    const val TAG = "LicenseSource"

    const val LICENSE_KEY_STORAGE = "ValsaFen.license"
}
