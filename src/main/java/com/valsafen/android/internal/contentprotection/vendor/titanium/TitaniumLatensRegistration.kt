package com.valsafen.android.internal.contentprotection.vendor.titanium

/**
 * The registration of this device with the Titanium licence server.
 */
internal data class TitaniumLatensRegistration(
    val DeviceInfo: TitaniumDeviceInfo,
)
