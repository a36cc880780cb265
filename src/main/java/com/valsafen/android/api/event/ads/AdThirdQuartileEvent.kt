/*
 * Single-ad event keyed by AdsEventTypes.AD_THIRD_QUARTILE, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdThirdQuartileEvent : SingleAdEvent<AdThirdQuartileEvent>
