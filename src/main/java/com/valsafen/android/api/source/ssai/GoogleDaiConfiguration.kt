package com.valsafen.android.api.source.ssai

import com.valsafen.android.api.source.StreamType

/**
 * A Google DAI stream, live or on demand.
 */
abstract class GoogleDaiConfiguration(
    val availabilityType: StreamType,
    val authToken: String? = null,
    val apiKey: String? = null,
) : SsaiDescription(SsaiIntegration.GOOGLE_DAI)
