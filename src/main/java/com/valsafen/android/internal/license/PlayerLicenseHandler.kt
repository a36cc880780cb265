/*
 * Runs license selection and feature checks for a player on background coroutines, and shuts the
 * player down when one of them fails. selectLicense starts the player license job first, and
 * source selection and feature checks wait on that job before reading the license it stored in the
 * shared holder. The same holder is also given to the analytics reporter. Each LicenseException is
 * logged when the tag is enabled, then reported to analytics, and then passed to the player on the
 * main thread, which invalidates it.
 */
package com.valsafen.android.internal.license

import android.util.Log
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.analytics.AnalyticsReporter
import com.valsafen.android.internal.analytics.PlayerAnalytics
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.util.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PlayerLicenseHandler(private val player: PlayerImpl, config: ValsaFenConfig) {

    /**
     * Makes the actual license decisions; the select tasks and the feature check all delegate to
     * it.
     */
    private val licenseSelector = LicenseManager(config)

    /**
     * Shared mutable slot for the current license: both select tasks write it, while feature
     * checks and source selection read it.
     */
    private val licenseHolder = LicenseHolder()
    val analyticsReporter = AnalyticsReporter(licenseHolder)
    private val analyticsTracker = PlayerAnalytics(player, analyticsReporter)

    /**
     * Every job here runs on the IO dispatcher; only invalidatePlayer is switched to Main.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set only by selectLicense; if checkFeatureLicense or selectSourceLicense runs first, reading
     * it inside their coroutine throws UninitializedPropertyAccessException.
     */
    private lateinit var selectLicenseJob: Job

    /**
     * Checks the feature against the license that selection stored; a LicenseException invalidates
     * the player, and a passing check has no visible effect.
     */
    fun checkFeatureLicense(feature: Feature) {
        scope.launch {
            // first wait for licenses to be selected
            selectLicenseJob.join()
            try {
                licenseSelector.checkFeatureLicense(licenseHolder.license, feature)
            } catch (exception: LicenseException) {
                if (Logger2.isTagEnabled(LicenseLogTags.TAG)) {
                    Log.e(LicenseLogTags.TAG, "License error: ${exception.message}", exception)
                    Logger2.dispatchLog(Log.ERROR, LicenseLogTags.TAG, "License error: ${exception.message}")
                }
                // A null message is reported as an empty string; the second argument is always
                // null here.
                analyticsReporter.reportLicenseError(exception.message ?: "", null)
                // The player is invalidated on the main thread, since this coroutine runs on IO.
                withContext(Dispatchers.Main) {
                    player.invalidatePlayer(exception)
                }
            }
        }
    }

    /**
     * Starts player license selection and keeps its Job so later source and feature work can join
     * it; calling this again replaces the stored job.
     */
    fun selectLicense() {
        selectLicenseJob = scope.launch {
            try {
                PlayerLicenseSelectTask(licenseHolder, licenseSelector).selectLicense()
                if (Logger2.isTagEnabled(LicenseLogTags.TAG)) {
                    Log.i(LicenseLogTags.TAG, "Valid player license selected")
                    Logger2.dispatchLog(Log.INFO, LicenseLogTags.TAG, "Valid player license selected")
                }
            } catch (exception: LicenseException) {
                if (Logger2.isTagEnabled(LicenseLogTags.TAG)) {
                    Log.e(LicenseLogTags.TAG, "License error: ${exception.message}", exception)
                    Logger2.dispatchLog(Log.ERROR, LicenseLogTags.TAG, "License error: ${exception.message}")
                }
                analyticsReporter.reportLicenseError(exception.message ?: "", null)
                withContext(Dispatchers.Main) {
                    player.invalidatePlayer(exception)
                }
            }
        }
    }

    /**
     * Picks a license for the source, starting from the player license in the holder, and
     * overwrites the holder with the result; a null sourceDescription is passed through unchanged.
     */
    fun selectSourceLicense(sourceDescription: SourceDescription?) {
        scope.launch {
            // first wait for player license
            selectLicenseJob.join()
            try {
                SourceLicenseSelectTask(licenseHolder, licenseSelector, sourceDescription).selectLicense()
                if (Logger2.isTagEnabled(LicenseLogTags.TAG)) {
                    Log.i(LicenseLogTags.TAG, "Valid source license selected")
                    Logger2.dispatchLog(Log.INFO, LicenseLogTags.TAG, "Valid source license selected")
                }
            } catch (exception: LicenseException) {
                if (Logger2.isTagEnabled(LicenseLogTags.TAG)) {
                    Log.e(LicenseLogTags.TAG, "License error: ${exception.message}", exception)
                    Logger2.dispatchLog(Log.ERROR, LicenseLogTags.TAG, "License error: ${exception.message}")
                }
                analyticsReporter.reportLicenseError(exception.message ?: "", null)
                withContext(Dispatchers.Main) {
                    player.invalidatePlayer(exception)
                }
            }
        }
    }
}
