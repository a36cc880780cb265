/*
 * Holds the IMA SDK settings for the Google IMA integration, defaulting to fresh settings created
 * by the SDK factory.
 */
package com.valsafen.android.api.ads.ima

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

public data class GoogleImaConfiguration(

    /**
     * The IMA SDK settings.
     */
    val imaSdkSettings: ImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings ()

)
