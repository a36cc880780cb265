/*
 * Single-ad event keyed by AdsEventTypes.ADD_AD, carrying the ad.
 */
package com.valsafen.android.api.event.ads

interface AddAdEvent : SingleAdEvent<AddAdEvent>
