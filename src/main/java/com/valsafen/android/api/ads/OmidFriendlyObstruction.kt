package com.valsafen.android.api.ads

import android.view.View

/**
 * A view over the ad, with why it is there.
 */
data class OmidFriendlyObstruction @JvmOverloads constructor(
    val view: View,
    val purpose: OmidFriendlyObstructionPurpose,
    val reasonString: String? = null,
)
