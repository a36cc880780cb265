package com.valsafen.android.api.source.addescription

import com.valsafen.android.api.source.AdIntegration

/**
 * An ad played by Google IMA: the ad tag URL in [sources], played at [timeOffset] (a time, a
 * percentage, "start" or "end"; null is before the content).
 */
class GoogleImaAdDescription @JvmOverloads constructor(
    val sources: String,
    val timeOffset: String? = null,
) : AdDescription(AdIntegration.GOOGLE_IMA)
