/*
 * Names the built-in SSAI integrations; Gson and from both use the name google-dai.
 */
package com.valsafen.android.api.source.ssai

import com.google.gson.annotations.SerializedName

/**
 * The built-in server-side ad insertion integrations, as named in a source's JSON.
 */
enum class SsaiIntegration(val integration: String) {
    @SerializedName("google-dai") GOOGLE_DAI("google-dai");

    companion object {
        /**
         * from("google-dai") gives GOOGLE_DAI; any other string gives null.
         */
        @JvmStatic
        fun from(integration: String): SsaiIntegration? = entries.firstOrNull { it.integration == integration }
    }
}
