/*
 * Single-method callback that the factory passes to ContentProtectionDrmCallback; it receives a
 * license request's key system id.
 */
package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.KeySystemId

fun interface LicenseRequestListener {

    fun onLicenseRequest(keySystemId: KeySystemId)

}
