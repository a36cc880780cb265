/*
 * Single-ad event keyed by AdsEventTypes.AD_CLICKED, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdClickedEvent : SingleAdEvent<AdClickedEvent>
