/*
 * Models a license as JSON mapped through Gson, with text forms built by Codecs for storage or
 * transport, and factories for built-in licenses that never expire. Text comes back in through
 * createFromEncoded, which rejects anything that fails isValid. The platform, feature and source
 * checks then run on the resulting object in LicenseValidator, and isAboutToExpire tells callers
 * when to renew.
 */
package com.valsafen.android.internal.license

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.internal.util.Codecs
import com.valsafen.android.internal.util.JsonUtils
import java.util.Random

internal data class LicenseData(
    @field:SerializedName("key") val key: String?,
    @field:SerializedName("domains_source") val domainsSource: List<String>,
    @field:SerializedName("expiration_date") val expirationDate: Long,
    @field:SerializedName("generation_date") val generationDate: Long,
    @field:SerializedName("customer_id") val customerId: String?,
    @field:SerializedName("sdks") val sdks: List<String>,
    @field:SerializedName("send_impression") val sendImpressions: Boolean,
    @field:SerializedName("features") val features: List<String>?,
) {
    /**
     * This is not a constructor parameter, so every instance built by the constructor, including
     * copies from convertToDummyLicense and the factories, gets the initializer value
     * ["localhost"].
     */
    @SerializedName("domains_page")
    val domainsPage: List<String> = listOf("localhost")

    /**
     * Serializes the whole object, domainsPage included, to ASCII JSON and then applies
     * Codecs.http. createFromEncoded reads input through the matching Codecs.http.decode.
     */
    fun encode(): String =
        Codecs.http.encode(JsonUtils.jsonStringifyAscii(this))

    /**
     * Encodes only the key, through Codecs.local; key may be null here.
     */
    fun encodeKey(): String =
        Codecs.local.encode(key)

    /**
     * An empty customerId "" still passes, which the default and dummy licenses rely on.
     */
    val isValid: Boolean
        get() {
            // validation does not include the domains_page; check for exactly these fields:
            return (!key.isNullOrEmpty() && customerId != null)
        }

    /**
     * features is passed through as is, so a null list stays null and checkFeatureLicense keeps
     * rejecting every feature.
     */
    fun convertToDummyLicense(): LicenseData {
        // keeps all original data, but the expiration date never passes
        // and the generation date is set to now
        return LicenseData(
            key,
            domainsSource,
            Long.MAX_VALUE,
            System.currentTimeMillis(),
            customerId,
            sdks,
            sendImpressions,
            features
        )
    }

    /**
     * Example: with a -1 h offset, a license expiring at T reports true from T minus 2 days 23 h
     * onward.
     */
    val isAboutToExpire: Boolean
        get() {
            // a random offset is added to the expiration margin
            return (System.currentTimeMillis() + EXPIRATION_TIME_IN_MILLIS + IS_ABOUT_TO_EXPIRE_RANGE >= expirationDate)
        }

    companion object {
        private const val EXPIRATION_TIME_IN_MILLIS = 3L * 24 * 60 * 60 * 1000 // 3 days
        private const val EXPIRATION_TIME_RANGE = 2L * 60 * 60 * 1000 // 2 hours
        /**
         * Computed once when the companion object is initialized, so every license in the process
         * shares it. nextDouble is in [0,1), so the offset runs from -7,200,000 ms up to just
         * under +7,199,999 ms, moving the 3-day margin by up to about two hours either way.
         */
        private val IS_ABOUT_TO_EXPIRE_RANGE =
            (Random().nextDouble() * (2 * EXPIRATION_TIME_RANGE - 1) - EXPIRATION_TIME_RANGE).toLong()

        /**
         * Allows sources from a single domain and lists no features, so every checkFeatureLicense
         * call returns INVALID.
         */
        fun createDefaultLicense(): LicenseData =
            LicenseData(
                key = "android-default",
                domainsSource = listOf("vendor.example"),
                expirationDate = Long.MAX_VALUE,
                generationDate = System.currentTimeMillis(),
                customerId = "",
                sdks = listOf("android", "androidtv", "firetv"),
                sendImpressions = false,
                features = listOf(),
            )

        /**
         * The "*" source entry makes checkPlayerLicenseForSource return VALID at once, and the
         * features list holds every Feature id.
         */
        fun createDummyLicense(): LicenseData =
            LicenseData(
                key = "android-dummy",
                domainsSource = listOf("*"),
                expirationDate = Long.MAX_VALUE,
                generationDate = System.currentTimeMillis(),
                customerId = "",
                sdks = listOf("android", "androidtv", "firetv"),
                sendImpressions = false,
                features = Feature.getAllIds(),
            )

        @Throws(LicenseException::class)
        fun createFromEncoded(encoded: String): LicenseData {
            val decoded = Codecs.http.decode(encoded)
            // A Gson parse failure becomes a LicenseException with DECODE_ERROR and no license
            // attached.
            val licenseData: LicenseData? = try {
                Gson().fromJson(decoded, LicenseData::class.java)
            } catch (e: JsonParseException) {
                throw LicenseException(
                    ErrorCode.LICENSE_ERROR,
                    LicenseException.DECODE_ERROR, null
                )
            }
            // A null result or a failed isValid check goes through buildFromErrorCode with
            // LICENSE_ERROR, which falls to its else branch and produces INVALID_LICENSE_ERROR,
            // carrying the parsed license when there is one.
            if (licenseData == null || !licenseData.isValid) {
                throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, licenseData)
            }
            return licenseData
        }
    }
}
