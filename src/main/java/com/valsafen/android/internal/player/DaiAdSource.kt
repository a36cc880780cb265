package com.valsafen.android.internal.player

import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.api.source.addescription.AdDescription

/**
 * A server-guided ad description, written and read as plain JSON fields.
 */
class DaiAdSource @JvmOverloads constructor(
    val sources: String? = null,
    val timeOffset: String? = null,
) : AdDescription(AdIntegration.THEO_ADS)
