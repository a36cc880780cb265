package com.valsafen.android.api.ads

data class AdInit @JvmOverloads constructor(
        /**
         * The ad type.
         */
        var type: String? = null,

        /**
         * The offset a.k.a. time position in seconds in the content timeline.
         */
        var timeOffset: Int? = null,

        /**
         * The offset which determines whether an ad is skippable and after how many (content) seconds.
         */
        var skipOffset: Int? = null,

        /**
         * An optional identifier.
         */
        var id: String? = null,

        /**
         * The duration in seconds of the ad.
         */
        var duration: Int? = null,

        /**
         * The click through URI.
         */
        var clickThrough: String? = null,

        /**
         * The resource URI of the ad.
         */
        var resourceURI: String? = null,

        /**
         * The media files.
         */
        var mediaFiles: List<MediaFile>? = null,

        /**
         * Arbitrary custom ad data that is not handled by ValsaFen.
         */
        var customData: Any? = null,
)
