/*
 * Tags why a friendly obstruction covers the ad, for OMID reporting.
 */
package com.valsafen.android.api.ads

enum class OmidFriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER,
}
