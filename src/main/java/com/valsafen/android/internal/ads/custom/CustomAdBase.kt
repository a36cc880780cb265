/*
 * Holds the state shared by custom-integration ads, filled from AdInit values. Subclasses call
 * update from their init blocks, and update overwrites a field only when its AdInit value is
 * non-null, so repeated calls patch earlier values instead of clearing them.
 */
package com.valsafen.android.internal.ads.custom

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdInit
import com.valsafen.android.api.ads.CompanionAd
import com.valsafen.android.api.event.ads.AdIntegrationKind

internal abstract class CustomAdBase(override val customIntegration: String,
                                     override val adBreak: CustomAdBreak) : Ad {
    override val integration = AdIntegrationKind.CUSTOM
    /**
     * Empty until an AdInit supplies an id.
     */
    private var idValue: String = ""
    private var skipOffsetValue: Int = -1
    private var customDataValue: Any? = null
    override val companions: MutableList<CompanionAd> = mutableListOf()
    override val id get() = idValue
    override val skipOffset get() = skipOffsetValue
    override val customData get() = customDataValue

    var played: Boolean = false
    var progress: Double = 0.0

    open fun update(props: AdInit) {
        props.id?.let { idValue = it }
        // -1 stays until an offset is given.
        props.skipOffset?.let { skipOffsetValue = it }
        props.customData?.let { customDataValue = it }
    }
}
