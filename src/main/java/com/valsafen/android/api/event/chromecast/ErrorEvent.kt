/*
 * Chromecast event carrying the non-null CastError.
 */
package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.cast.chromecast.CastError

/**
 * Casting failed.
 */
interface ErrorEvent : ChromecastEvent<ErrorEvent> {
    val error: CastError
}
