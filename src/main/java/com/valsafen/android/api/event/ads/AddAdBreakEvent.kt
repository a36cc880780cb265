/*
 * Ad break event keyed by AdsEventTypes.ADD_AD_BREAK, carrying the break.
 */
package com.valsafen.android.api.event.ads

interface AddAdBreakEvent : AdBreakEvent<AddAdBreakEvent>
