/*
 * Selects the player license and stores it in the shared holder before returning it.
 */
package com.valsafen.android.internal.license

internal class PlayerLicenseSelectTask(
    private val licenseHolder: LicenseHolder,
    private val licenseSelector: LicenseManager
) : SelectLicenseTask {
    override suspend fun selectLicense(): LicenseData {
        val selectedLicense = licenseSelector.selectPlayerLicense()
        // Later tasks and feature checks read this stored value.
        licenseHolder.license = selectedLicense
        return selectedLicense
    }
}
