/*
 * Single-ad event keyed by AdsEventTypes.AD_FIRST_QUARTILE, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdFirstQuartileEvent : SingleAdEvent<AdFirstQuartileEvent>
