/*
 * Builds a linear custom ad, adding duration and media files to the shared fields from
 * CustomAdBase.
 */
package com.valsafen.android.internal.ads.custom

import com.valsafen.android.api.ads.AdInit
import com.valsafen.android.api.ads.LinearAd
import com.valsafen.android.api.ads.MediaFile

internal class CustomLinearAd(integration: String,
                     adBreak: CustomAdBreak,
                     props: AdInit
) : CustomAdBase(integration, adBreak), LinearAd {
    override val type get() = "linear"
    private val mediaFileList = mutableListOf<MediaFile>()
    /**
     * Zero until a duration is given.
     */
    private var durationValue: Int = 0
    override val duration get() = durationValue
    override val durationAsDouble get() = durationValue.toDouble()
    override val mediaFiles get() = mediaFileList

    init {
        update(props)
    }

    override fun update(props: AdInit) {
        super.update(props)

        props.duration?.let { durationValue = it }
        // A non-null list replaces all current media files rather than adding to them, and a null
        // list leaves them unchanged.
        props.mediaFiles?.let { mediaFileList.clear(); mediaFileList.addAll(it) }
    }
}
