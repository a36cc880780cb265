/*
 * Ad break event keyed by AdsEventTypes.REMOVE_AD_BREAK, carrying the break.
 */
package com.valsafen.android.api.event.ads

interface RemoveAdBreakEvent : AdBreakEvent<RemoveAdBreakEvent>
