/*
 * Defines a shared 250-millisecond Duration, named as the time-update interval.
 */
package com.valsafen.android.internal.player

import kotlin.time.Duration.Companion.milliseconds

internal val timeUpdateInterval = 250.milliseconds
