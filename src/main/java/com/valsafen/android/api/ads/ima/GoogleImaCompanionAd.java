/*
 * Exposes the IMA SDK's own companion ad behind the player's CompanionAd view.
 */
package com.valsafen.android.api.ads.ima;

import com.valsafen.android.api.ads.CompanionAd;

/**
 * A companion ad of IMA, with the IMA companion.
 */
public interface GoogleImaCompanionAd extends CompanionAd {
    com.google.ads.interactivemedia.v3.api.CompanionAd getImaCompanionAd();
}
