/*
 * Single-ad event keyed by AdsEventTypes.AD_LOADED, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdLoadedEvent : SingleAdEvent<AdLoadedEvent>
