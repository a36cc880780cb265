package com.valsafen.android.internal.license

/**
 * Task/procedure that can select a [LicenseData] instance from an arbitrary source.
 */
internal interface SelectLicenseTask {
    /**
     * Selects a [LicenseData] instance.
     */
    @Throws(LicenseException::class)
    suspend fun selectLicense(): LicenseData?
}
