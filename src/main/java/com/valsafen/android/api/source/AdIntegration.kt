/*
 * Names the built-in ad integrations; from maps a JSON name back exactly, so "google-ima" gives
 * GOOGLE_IMA and an unknown name gives null.
 */
package com.valsafen.android.api.source

/**
 * The built-in ad integrations; [adIntegration] is the name used in a source's JSON.
 */
enum class AdIntegration(val adIntegration: String) {
    CUSTOM("custom"),
    GOOGLE_IMA("google-ima"),
    THEO_ADS("theoads");

    companion object {
        @JvmStatic
        fun from(adIntegration: String): AdIntegration? = entries.firstOrNull { it.adIntegration == adIntegration }
    }
}
