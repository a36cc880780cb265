/*
 * Single-ad event keyed by AdsEventTypes.AD_IMPRESSION, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdImpressionEvent : SingleAdEvent<AdImpressionEvent>
