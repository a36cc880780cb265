/*
 * Chooses which license the player runs under and checks it against features and sources. When no
 * license fits, it throws a LicenseException carrying an error code. selectPlayerLicense weighs
 * the license from the config first, then a cached one, then one fetched from a server, and renews
 * any chosen license that is about to expire. selectSourceLicense and checkFeatureLicense then
 * test a chosen license against a given source or feature. LicenseValidator judges each candidate,
 * LicenseSource holds the cache and does the fetches, and renewLicense keeps that cache in step
 * with every renewal attempt.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.license.LicenseValidator.LicenseStatus

internal class LicenseManager {

    companion object {
        /**
         * Base address for license fetches; the configured license key is appended to it whenever
         * the config gives no license URL of its own.
         */
        const val DEFAULT_LICENSE_URL: String = "https://validate.valsafen.com/1/"
    }

    private val licenseChecker: LicenseValidator
    private val licenseSource: LicenseSource
    private val playerConfig: ValsaFenConfig

    /**
     * Builds its own validator and a LicenseSource backed by the session storage of the shared
     * environment.
     */
    constructor(playerConfig: ValsaFenConfig) {
        this.playerConfig = playerConfig
        this.licenseChecker = LicenseValidator()
        this.licenseSource = LicenseSource(Environment2.singleTon.sessionStorage)
    }

    /**
     * Lets the caller supply the validator and source instead of the defaults built above.
     */
    constructor(
        playerConfig: ValsaFenConfig,
        licenseChecker: LicenseValidator,
        licenseSource: LicenseSource
    ) {
        this.playerConfig = playerConfig
        this.licenseChecker = licenseChecker
        this.licenseSource = licenseSource
    }

    @Throws(LicenseException::class)
    fun checkFeatureLicense(license: LicenseData?, feature: Feature) {
        // A missing license fails with the generic LICENSE_ERROR rather than a feature error.
        if (license == null) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, null)
        }
        val status = licenseChecker.checkFeatureLicense(license, feature)
        // Only INVALID is rejected here; any other status, EXPIRED included, passes.
        if (status == LicenseStatus.INVALID) {
            throw LicenseException.buildFromErrorCode(
                ErrorCode.LICENSE_INVALID_FEATURE,
                license
            )
        }
    }

    @Throws(LicenseException::class)
    suspend fun selectPlayerLicense(): LicenseData {
        val licenseUrl = playerConfig.licenseUrl
        val obfuscatedEncodedLicense = playerConfig.license
        var configuredLicense: LicenseData? = null
        var url: String? = licenseUrl
        // With a configured license but no URL, the URL is built from the license key. With
        // neither, the default license is returned at once, touching neither cache nor network.
        if (obfuscatedEncodedLicense != null && !obfuscatedEncodedLicense.isEmpty()) {
            configuredLicense = LicenseData.createFromEncoded(obfuscatedEncodedLicense)
            if (licenseUrl == null || licenseUrl.isEmpty()) {
                url = DEFAULT_LICENSE_URL + configuredLicense.key
            }
        } else if (licenseUrl == null || licenseUrl.isEmpty()) {
            return LicenseData.createDefaultLicense()
        }
        // The cache is read before any check because it also decides whether an expiring
        // configured license gets renewed.
        val cachedLicense = licenseSource.getCachedLicense()
        var configuredLicenseStatus: LicenseStatus? = null
        if (configuredLicense != null) {
            configuredLicenseStatus = licenseChecker.checkPlayerLicense(configuredLicense)
        }
        if (configuredLicense != null && configuredLicenseStatus == LicenseStatus.VALID) {
            // Renewal is tried only when the cache offers nothing longer-lived. For example, if
            // the configured license is expiring and the cached one is not, the configured license
            // is returned unrenewed.
            if (configuredLicense.isAboutToExpire
                && (cachedLicense == null || cachedLicense.isAboutToExpire)
            ) {
                // url is non-null here: it is either the configured URL or one built from the key.
                // A failed renewal falls back to the still-valid configured license.
                val renewedLicense = renewLicense(url!!)
                return renewedLicense ?: configuredLicense
            }
            return configuredLicense
        }
        if (cachedLicense != null) {
            val cachedLicenseStatus = licenseChecker.checkPlayerLicense(cachedLicense)
            if (cachedLicenseStatus == LicenseStatus.VALID) {
                if (cachedLicense.isAboutToExpire) {
                    val renewedCachedLicense = renewLicense(url!!)
                    return renewedCachedLicense ?: cachedLicense
                } else {
                    return cachedLicense
                }
            } else {
                // A cached license that fails validation is dropped so later calls don't find it
                // again.
                licenseSource.clearCachedLicense()
            }
        }
        // Reached only when neither the configured nor the cached license is valid. The fetched
        // text is cached only if it validates.
        val encodedLicenseFromServer = licenseSource.getLicenseFromServer(url!!)
        if (encodedLicenseFromServer != null && !encodedLicenseFromServer.isEmpty()) {
            val licenseFromServer = LicenseData.createFromEncoded(encodedLicenseFromServer)
            val licenseFromServerStatus = licenseChecker.checkPlayerLicense(licenseFromServer)
            if (licenseFromServerStatus == LicenseStatus.VALID) {
                licenseSource.cacheLicense(encodedLicenseFromServer)
                return licenseFromServer
            } else {
                // A rejected server license overwrites the configured status, so its state picks
                // the error thrown below.
                configuredLicenseStatus = licenseFromServerStatus
            }
        } else if (configuredLicense != null && configuredLicenseStatus == LicenseStatus.EXPIRED && url != null && url == (DEFAULT_LICENSE_URL + configuredLicense.key)) {
            return configuredLicense.convertToDummyLicense()
        }
        // EXPIRED maps to LICENSE_EXPIRED. Every other outcome maps to LICENSE_ERROR, including a
        // null status when only a URL was configured.
        if (configuredLicenseStatus == LicenseStatus.EXPIRED) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_EXPIRED, configuredLicense)
        } else {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, configuredLicense)
        }
    }

    @Throws(LicenseException::class)
    suspend fun selectSourceLicense(
        candidateLicense: LicenseData?,
        sourceDescription: SourceDescription?
    ): LicenseData {
        if (candidateLicense == null) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, null)
        }
        var result = candidateLicense
        // Without a source there is nothing to check, so the candidate is returned unrenewed and
        // unvalidated.
        if (sourceDescription == null) {
            return result
        }
        // An expiring candidate is renewed against the configured URL, or else the key-derived
        // default. If renewal fails, the candidate is kept as is.
        if (candidateLicense.isAboutToExpire) {
            val url = playerConfig.licenseUrl
            val renewedLicense =
                renewLicense(if (url != null && !url.isEmpty()) url else DEFAULT_LICENSE_URL + candidateLicense.key)
                    ?: candidateLicense
            result = renewedLicense
        }
        // The player-level check comes first. Only a license that passes it is checked against the
        // source, where only INVALID is rejected.
        val playerLicenseStatus = licenseChecker.checkPlayerLicense(result)
        if (playerLicenseStatus == LicenseStatus.INVALID) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, result)
        } else if (playerLicenseStatus == LicenseStatus.EXPIRED) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_EXPIRED, result)
        } else {
            val sourceLicenseStatus =
                licenseChecker.checkPlayerLicenseForSource(result, sourceDescription)
            if (sourceLicenseStatus == LicenseStatus.INVALID) {
                throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_INVALID_SOURCE, result)
            }
        }
        return result
    }

    // Fetches a fresh license; caches it when valid, otherwise clears the cached one.
    internal suspend fun renewLicense(url: String): LicenseData? {
        val renewedCachedLicense = licenseSource.tryRenewLicense(url)
        if (renewedCachedLicense != null
            && licenseChecker.checkPlayerLicense(renewedCachedLicense) == LicenseStatus.VALID
        ) {
            // The cache stores encoded strings, so the renewed license is encoded before being
            // stored.
            val renewedCandidateEncodedLicense = renewedCachedLicense.encode()
            licenseSource.cacheLicense(renewedCandidateEncodedLicense)
            return renewedCachedLicense
        } else {
            // A failed or invalid renewal also wipes the cache, so the next selectPlayerLicense
            // won't find the old cached copy.
            licenseSource.clearCachedLicense()
            return null
        }
    }
}
