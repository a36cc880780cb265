/*
 * Each CDM's provider, type and version strings go into the device info as given; Widevine sends
 * no version.
 */
package com.valsafen.android.internal.contentprotection.vendor.titanium

/**
 * The content decryption module a Titanium licence is asked for, as the device information names it.
 */
enum class TitaniumCdm(val drmProvider: String, val drmType: String, val drmVersion: String?) {
    PlayreadyV2("Microsoft", "PlayReady", "2.0"),
    PlayreadyV3("Microsoft", "PlayReady", "3.0"),
    Widevine("Google", "Widevine", null),
}
