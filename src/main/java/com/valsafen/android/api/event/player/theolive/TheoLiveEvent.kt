package com.valsafen.android.api.event.player.theolive

import com.valsafen.android.api.event.Event

/**
 * An event of a live channel.
 */
interface TheoLiveEvent<E> : Event<E>
