/*
 * Holds device, operating system and DRM details as an immutable value with generated equality and
 * copy.
 */
package com.valsafen.android.internal.contentprotection.vendor.titanium

/**
 * FormatVersion is required and non-null; every other field accepts null.
 */
internal data class TitaniumDeviceInfo(
    val FormatVersion: String,
    val DeviceType: String?,
    val OSType: String?,
    val OSVersion: String?,
    val DRMProvider: String?,
    val DRMVersion: String?,
    val DRMType: String?,
    val DeviceVendor: String?,
    val DeviceModel: String?,
)
