/*
 * Holds the vendor's fallback license URLs plus two helpers that sort license bodies into XML and
 * JSON and unwrap JSON bodies.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.util.Base64

import org.json.JSONObject

internal object LicenseResponseUtils {
    const val defaultPlayReadyLicenseUrl = "https://lic.drmtoday.com/license-proxy-headerauth/drmtoday/RightsManager.asmx"
    const val defaultWidevineLicenseUrl = "https://lic.drmtoday.com/license-proxy-widevine/cenc/"

    /**
     * Checks for a literal "<?xml" at byte 0, so a leading byte-order mark or whitespace makes the
     * result false.
     */
    fun isXml(bytes: ByteArray): Boolean {
        val xmlPrefix = "<?xml".encodeToByteArray()
        // The size check comes first so that slicing never runs past the end of a body shorter
        // than five bytes.
        return bytes.size >= xmlPrefix.size && bytes.sliceArray(0..<xmlPrefix.size).contentEquals(xmlPrefix)
    }

    /**
     * Expects a UTF-8 JSON object whose "license" field holds base64 text, and returns the decoded
     * bytes.
     */
    fun unwrapJson(bytes: ByteArray): ByteArray {
        val jsonString = bytes.decodeToString()
        val json = JSONObject(jsonString)
        // getString throws JSONException when "license" is missing, so a malformed body fails
        // here.
        return Base64.decode(json.getString("license"), Base64.DEFAULT)
    }
}
