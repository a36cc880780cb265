/*
 * Single-ad event keyed by AdsEventTypes.AD_END, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdEndEvent : SingleAdEvent<AdEndEvent>
