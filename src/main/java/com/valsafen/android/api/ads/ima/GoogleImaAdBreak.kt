/*
 * Extends AdBreak with the IMA ad pod, which may be null, and the id as text.
 */
package com.valsafen.android.api.ads.ima

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.valsafen.android.api.ads.AdBreak

/**
 * An ad break of IMA, with its IMA ad pod.
 */
interface GoogleImaAdBreak : AdBreak {
    val imaAdPodInfo: AdPodInfo?

    val idAsString: String?
}
