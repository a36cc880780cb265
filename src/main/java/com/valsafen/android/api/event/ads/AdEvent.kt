package com.valsafen.android.api.event.ads

import com.valsafen.android.api.event.Event

/**
 * An event of the ads.
 */
interface AdEvent<E> : Event<E>
