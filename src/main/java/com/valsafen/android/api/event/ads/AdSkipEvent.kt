/*
 * Single-ad event keyed by AdsEventTypes.AD_SKIP, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdSkipEvent : SingleAdEvent<AdSkipEvent>
