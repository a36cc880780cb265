/*
 * Custom ad event names that AdEventReporter passes to the provider's customEvent. Each constant's
 * value is the exact lowercase string sent as the event name.
 */
package com.valsafen.android.internal.ads.cmcd

enum class AdEventType(val value: String) {
    AD_ERROR("aderror"),
    AD_FIRST_QUARTILE("adfirstquartile"),
    AD_MIDPOINT("admidpoint"),
    AD_THIRD_QUARTILE("adthirdquartile"),
    AD_LOADED("adloaded"),
    AD_IMPRESSION("adimpression"),
    AD_TAPPED("adtapped"),
    AD_CLICKED("adclicked"),
    ADD_AD_BREAK("addadbreak"),
    ADD_AD("addad"),
    UPDATE_AD_BREAK("updateadbreak"),
    UPDATE_AD("updatead"),
    REMOVE_AD_BREAK("removeadbreak"),
    AD_BREAK_CHANGE("adbreakchange"),
}
