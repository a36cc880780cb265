package com.valsafen.android.internal.ads.custom

/** The ads of a custom integration go by this name in the integration. */
internal typealias CustomAd = CustomAdBase
