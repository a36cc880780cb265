package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.Event

/**
 * An event of the Chromecast integration.
 */
interface ChromecastEvent<E> : Event<E>
