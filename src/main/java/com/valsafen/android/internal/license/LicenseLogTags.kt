/*
 * Holds the one log tag shared by the license classes.
 */
package com.valsafen.android.internal.license

internal object LicenseLogTags {
    const val TAG = "PlayerLicenseHandler"
}
