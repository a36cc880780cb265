/*
 * Chooses a source license from the current player license and the source description, then
 * replaces the holder's license with the result.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.source.SourceDescription

internal class SourceLicenseSelectTask(
    private val licenseHolder: LicenseHolder,
    private val licenseSelector: LicenseManager,
    private val sourceDescription: SourceDescription?
) : SelectLicenseTask {
    override suspend fun selectLicense(): LicenseData {
        val selectedLicense = licenseSelector.selectSourceLicense(licenseHolder.license, sourceDescription)
        // Later feature checks then see this license.
        licenseHolder.license = selectedLicense
        return selectedLicense
    }
}
