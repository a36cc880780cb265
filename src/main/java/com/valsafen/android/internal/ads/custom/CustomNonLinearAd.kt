/*
 * Builds a non-linear custom ad, adding a click-through and a resource URI to the shared fields
 * from CustomAdBase. Both start empty and, like the base fields, change only when an update
 * supplies a non-null value.
 */
package com.valsafen.android.internal.ads.custom

import com.valsafen.android.api.ads.AdInit
import com.valsafen.android.api.ads.NonLinearAd

internal class CustomNonLinearAd(integration: String,
                        adBreak: CustomAdBreak,
                        props: AdInit
) : CustomAdBase(integration, adBreak), NonLinearAd {
    override val type get() = "nonlinear"
    private var clickThroughValue: String = ""
    private var resourceURIValue: String = ""
    override val clickThrough get() = clickThroughValue
    override val resourceURI get() = resourceURIValue

    init {
        update(props)
    }

    override fun update(props: AdInit) {
        super.update(props)

        props.clickThrough?.let { clickThroughValue = it }
        props.resourceURI?.let { resourceURIValue = it }
    }
}
