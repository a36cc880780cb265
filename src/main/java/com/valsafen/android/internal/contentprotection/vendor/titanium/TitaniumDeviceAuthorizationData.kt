/*
 * Holds a TitaniumLatensRegistration as the only field of an immutable value.
 */
package com.valsafen.android.internal.contentprotection.vendor.titanium

internal data class TitaniumDeviceAuthorizationData(
    val LatensRegistration: TitaniumLatensRegistration
)
