/*
 * Single-ad event keyed by AdsEventTypes.AD_TAPPED, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdTappedEvent : SingleAdEvent<AdTappedEvent>
