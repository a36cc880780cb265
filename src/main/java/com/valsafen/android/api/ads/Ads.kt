package com.valsafen.android.api.ads

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.ads.AdEvent

/**
 * The player's ads API: dispatches the ad events of every ad integration.
 */
interface Ads : EventDispatcher<AdEvent<*>>
