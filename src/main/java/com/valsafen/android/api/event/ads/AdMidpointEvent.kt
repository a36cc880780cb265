/*
 * Single-ad event keyed by AdsEventTypes.AD_MIDPOINT, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdMidpointEvent : SingleAdEvent<AdMidpointEvent>
