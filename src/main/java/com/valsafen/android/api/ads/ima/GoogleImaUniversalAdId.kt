/*
 * Exposes the IMA SDK's own universal ad id behind the player's UniversalAdId view.
 */
package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.ads.UniversalAdId

/**
 * A universal ad id of IMA, with the IMA one.
 */
interface GoogleImaUniversalAdId : UniversalAdId {
    val imaUniversalAdId: com.google.ads.interactivemedia.v3.api.UniversalAdId
}
