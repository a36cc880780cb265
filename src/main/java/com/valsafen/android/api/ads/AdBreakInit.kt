/*
 * Holds optional starting properties for an ad break, each defaulting to null.
 */
package com.valsafen.android.api.ads

data class AdBreakInit @JvmOverloads constructor(
        val timeOffset: Int? = null,
        val id: String? = null,
        val maxDuration: Int? = null,
        var customData: Any? = null,
)
