package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * An event of the player.
 */
interface PlayerEvent<E> : Event<E>
