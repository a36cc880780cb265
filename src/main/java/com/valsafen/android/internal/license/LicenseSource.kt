/*
 * Keeps one encoded license string in session storage and fetches license text over HTTP. Expected
 * failures come back as null instead of exceptions. LicenseManager reads and writes the cache
 * through these methods. tryRenewLicense chains a fetch with decoding, so a bad server reply and a
 * network failure look alike to its caller.
 */
package com.valsafen.android.internal.license

import android.util.Log
import com.valsafen.android.internal.env.SessionStorage
import com.valsafen.android.internal.license.LicenseSourceConstants.LICENSE_KEY_STORAGE
import com.valsafen.android.internal.license.LicenseSourceConstants.TAG
import com.valsafen.android.internal.network.http.AbstractHTTPRequest
import com.valsafen.android.internal.network.http.HttpResponse
import com.valsafen.android.internal.network.urlconnection.UrlConnectionRequest
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

internal class LicenseSource(private val licenseCache: SessionStorage) {

    fun cacheLicense(obfuscatedLicense: String) {
        // An empty string is treated as removal, so storage never keeps an empty license value.
        if (obfuscatedLicense.isEmpty()) {
            clearCachedLicense()
            return
        }
        licenseCache.setProperty(LICENSE_KEY_STORAGE, obfuscatedLicense)
    }

    fun clearCachedLicense() {
        licenseCache.clearProperty(LICENSE_KEY_STORAGE)
    }

    fun getCachedLicense(): LicenseData? {
        val obfuscatedLicense = licenseCache.getProperty(LICENSE_KEY_STORAGE)
        // Stored text that fails to decode gives null and is logged when the tag is enabled, but
        // it stays in storage.
        return if (obfuscatedLicense != null && !obfuscatedLicense.isEmpty()) {
            try {
                LicenseData.createFromEncoded(obfuscatedLicense)
            } catch (e: LicenseException) {
                if (Logger2.isTagEnabled(TAG)) {
                    val message = e.message.toString()
                    Log.e(TAG, message, e)
                    Logger2.dispatchLog(Log.ERROR, TAG, message)
                }
                null
            }
        } else {
            null
        }
    }

    suspend fun getLicenseFromServer(url: String): String? {
        return try {
            val httpRequestHeaders: MutableMap<String, String> = HashMap()
            httpRequestHeaders["Accept"] = "text"
            val request: AbstractHTTPRequest = UrlConnectionRequest("GET", URL(url), httpRequestHeaders)
            val response: HttpResponse = request.open()
            // The response body is read as UTF-8 text.
            response.getBody().decodeToString()
        } catch (e: MalformedURLException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
            null
        } catch (e: IOException) {
            null
        }
    }

    suspend fun tryRenewLicense(url: String): LicenseData? {
        return try {
            val licenseFromServer = getLicenseFromServer(url)
            // A missing or empty response gives null; a decode failure is logged and also gives
            // null.
            if (licenseFromServer != null && !licenseFromServer.isEmpty()) {
                LicenseData.createFromEncoded(licenseFromServer)
            } else null
        } catch (e: LicenseException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
            null
        }
    }
}
