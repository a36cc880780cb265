package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.CompanionAd
import com.valsafen.android.api.ads.ima.GoogleImaCompanionAd

/**
 * Represents an IMA companion ad.
 */
class ImaCompanionAd(private val imaCompanionAd: CompanionAd) : GoogleImaCompanionAd {

    /**
     * An empty string stands in for a missing resource value.
     */
    override fun getResourceURI() = imaCompanionAd.resourceValue ?: ""
    /*
     * Clickthrough url for this companion.
     */
    override fun getClickThrough() = ""
    /**
     * Type of creative. Examples include: "HTML", "IFrame", "Image", "Flash", and "vpaid".
     */
    override fun getType() = ""

    /**
     * Always empty, like the other unmapped fields.
     */
    override fun getAdSlotId() = ""

    /**
     * Description of the companion.
     */
    override fun getAltText() = ""

    /**
     * Width of this companion.
     */
    override fun getWidth() = imaCompanionAd.width

    /**
     * Height of this companion.
     */
    override fun getHeight() = imaCompanionAd.height

    /**
     * The wrapped IMA SDK companion ad content object.
     */
    override fun getImaCompanionAd() = imaCompanionAd

}
