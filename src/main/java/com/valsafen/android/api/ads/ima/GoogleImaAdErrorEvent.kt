/*
 * Extends the IMA ad event with the IMA AdError, which may be null.
 */
package com.valsafen.android.api.ads.ima

import com.google.ads.interactivemedia.v3.api.AdError

/**
 * An IMA ad event that carries the IMA error.
 */
interface GoogleImaAdErrorEvent : GoogleImaAdEvent {
    val adError: AdError?
}
