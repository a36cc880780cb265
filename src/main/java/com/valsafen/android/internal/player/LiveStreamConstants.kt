/*
 * Shared durations and counts: a 15-second check interval, a 5-minute recovery seek window, a
 * 15-second stall limit, and caps of five consecutive errors and three recovery seeks.
 */
package com.valsafen.android.internal.player

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal val CHECK_LIVE_INTERVAL = 15.toDuration(DurationUnit.SECONDS)
private const val PROVIDER_OPTIVIEW = "optiview"
private const val USE_MODERN_HTTP_ANDROID: String = "useModernHttpAndroid"
private const val CHROMECAST_DEVICE_TYPE: String = "chromecast"
private const val MAX_CONSECUTIVE_ERRORS = 5
private const val MAX_AMOUNT_RECOVERY_SEEKS = 3
internal val RECOVERY_SEEK_WINDOW = 5.toDuration(DurationUnit.MINUTES)
internal val MAX_ALLOWED_STALL_TIME = 15.toDuration(DurationUnit.SECONDS)
