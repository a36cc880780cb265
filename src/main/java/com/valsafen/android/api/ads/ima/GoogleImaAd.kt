package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.UniversalAdId

/**
 * Player ad that also exposes the Google IMA SDK ad and its VAST metadata; every value other than
 * universalAdIds and vastMediaBitrate is nullable.
 */
public interface GoogleImaAd : Ad {

    /**
     * Returns the underlying instance of the google ima Ad.
     */
    public val imaAd: com.google.ads.interactivemedia.v3.api.Ad?

    /**
     * Get the applicable Universal Ad IDs with the AdID value and AdID registry.
     */
    public val universalAdIds: List<UniversalAdId?>

    /**
     * Ad system name reported for the ad; may be null.
     */
    public val adSystem: String?

    /**
     * Returns the wrapper creative IDs of an ad.
     * Will be null if non-existent.
     */
    public val wrapperCreativeIds: List<String>?

    /**
     * Returns the wrapper ad IDs of an ad.
     * Will be null if non-existent.
     */
    public val wrapperAdIds: List<String>?

    /**
     * Returns the wrapper ad systems of an ad.
     * Will be empty if non-existent.
     */
    public val wrapperAdSystems: List<String>?

    /**
     * Returns the creative ID of an ad.
     * Will be null if non-existent.
     */
    public val creativeId: String?

    /**
     * Returns the trafficking parameters assosciated with an ad.
     * Will be null if non-existent.
     */
    public val traffickingParameters: String?

    /**
     * Returns the bitrate of a selected media file or -1 if it is unspecified.
     * Should only be called during STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, and COMPLETED events.
     */
    public val vastMediaBitrate: Int

}
