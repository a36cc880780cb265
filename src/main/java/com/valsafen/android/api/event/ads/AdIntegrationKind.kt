/*
 * Tags where an ad comes from; write type, not name, into event data.
 */
package com.valsafen.android.api.event.ads

/**
 * The integration that an ad or ad break comes from; [type] is its name in event data.
 */
enum class AdIntegrationKind(val type: String) {
    CUSTOM("custom"),
    GOOGLE_IMA("google-ima"),
    THEO_ADS("theoads"),
}
