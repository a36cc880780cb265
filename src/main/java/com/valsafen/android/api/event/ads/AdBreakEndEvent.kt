/*
 * Ad break event keyed by AdsEventTypes.AD_BREAK_END, carrying the break.
 */
package com.valsafen.android.api.event.ads

interface AdBreakEndEvent : AdBreakEvent<AdBreakEndEvent>
