/*
 * Ad break event keyed by AdsEventTypes.AD_BREAK_CHANGE, carrying the break.
 */
package com.valsafen.android.api.event.ads

interface AdBreakChangeEvent : AdBreakEvent<AdBreakChangeEvent>
