/*
 * Ad break event keyed by AdsEventTypes.AD_BREAK_BEGIN, carrying the break.
 */
package com.valsafen.android.api.event.ads

interface AdBreakBeginEvent : AdBreakEvent<AdBreakBeginEvent>
