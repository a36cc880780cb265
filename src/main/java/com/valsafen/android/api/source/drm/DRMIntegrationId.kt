/*
 * Names the DRM vendor integrations; each constant is read from and written to JSON as the
 * lower-case name in its SerializedName, which integrationId holds as well.
 */
package com.valsafen.android.api.source.drm

import com.google.gson.annotations.SerializedName

/**
 * The DRM vendor integration of a [DRMConfiguration]; [integrationId] is its name in JSON.
 */
enum class DRMIntegrationId(val integrationId: String) {
    @SerializedName("titanium") TITANIUM("titanium"),
    @SerializedName("vudrm") VUDRM("vudrm"),
    @SerializedName("keyos") KEYOS("keyos"),
    @SerializedName("conax") CONAX("conax"),
    @SerializedName("drmtoday") DRMTODAY("drmtoday"),
    @SerializedName("irdeto") IRDETO("irdeto"),
    @SerializedName("xstream") XSTREAM("xstream"),
    @SerializedName("axinom") AXINOM("axinom"),
    @SerializedName("azure") AZURE("azure"),
    /**
     * The integration a DRMConfiguration gets when none is given.
     */
    @SerializedName("custom") CUSTOM("custom");

    companion object {
        /**
         * Matches integrationId exactly: from("drmtoday") gives DRMTODAY, while "DRMToday" or an
         * unknown name gives null.
         */
        @JvmStatic
        fun from(integrationId: String): DRMIntegrationId? = entries.firstOrNull { it.integrationId == integrationId }
    }
}
