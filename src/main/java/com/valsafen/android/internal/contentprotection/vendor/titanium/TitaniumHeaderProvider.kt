/*
 * Builds the single Titanium authorization header for a CDM. The device info records TV when the
 * leanback feature is present and Mobile otherwise, plus the OS release, manufacturer, model and
 * the CDM's provider, type and version. It is then wrapped in a registration and an authorization
 * object, turned into JSON by GsonProvider, encoded as UTF-8 bytes and then as Base64.
 */
package com.valsafen.android.internal.contentprotection.vendor.titanium

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.internal.util.gson.GsonProvider

/**
 * Builds the headers that identify this device and its CDM to the Titanium licence server.
 */
internal object TitaniumHeaderProvider {
    const val deviceAuthorizationHeader = "Titanium-Device-Authorization"

    fun createTitaniumHeaders(
        context: Context,
        configuration: TitaniumDRMConfiguration,
        cdm: TitaniumCdm,
    ): Map<String, String> {
        val deviceInfo = TitaniumDeviceInfo(
            FormatVersion = "1.0",
            DeviceType = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) "TV" else "Mobile",
            OSType = "Android",
            OSVersion = Build.VERSION.RELEASE,
            DRMProvider = cdm.drmProvider,
            DRMVersion = cdm.drmVersion,
            DRMType = cdm.drmType,
            DeviceVendor = Build.MANUFACTURER,
            DeviceModel = Build.MODEL,
        )
        val authorization = GsonProvider.toJson(TitaniumDeviceAuthorizationData(TitaniumLatensRegistration(deviceInfo)))
        // NO_WRAP keeps the Base64 on one line, since a header value cannot hold line breaks.
        return mapOf(deviceAuthorizationHeader to Base64.encodeToString(authorization.encodeToByteArray(), Base64.NO_WRAP))
    }
}
