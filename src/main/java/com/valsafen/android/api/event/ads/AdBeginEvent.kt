/*
 * Single-ad event keyed by AdsEventTypes.AD_BEGIN, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AdBeginEvent : SingleAdEvent<AdBeginEvent>
