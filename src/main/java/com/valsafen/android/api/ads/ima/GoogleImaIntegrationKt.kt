@file:JvmName("GoogleImaIntegrationKt")

package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.internal.ads.AdsManager

/**
 * Throws IllegalStateException when no IMA integration is registered, rather than returning null;
 * the cast also requires the Ads instance to be an AdsManager.
 */
public val Ads.ima: GoogleImaIntegration get() =
    (this as AdsManager).getIntegration(IntegrationType.GOOGLE_IMA) as? GoogleImaIntegration ?: error ("Google IMA integration not available.")
