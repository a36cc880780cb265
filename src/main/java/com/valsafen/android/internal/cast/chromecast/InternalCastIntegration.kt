/*
 * Declares what the cast integration of one player exposes: its cast state, last error, receiver
 * name and strategy, the start, stop, join, leave and exit controls, the connection callback and
 * destroy. It is also a dispatcher of cast events, through which state changes and errors reach
 * listeners.
 */
package com.valsafen.android.internal.cast.chromecast

import com.valsafen.android.api.Integration
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.chromecast.ChromecastEvent

/**
 * A player's cast integration: what ChromecastImpl forwards to once the player adds it.
 */
interface InternalCastIntegration : Integration, EventDispatcher<ChromecastEvent<*>> {
    val state: PlayerCastState
    val error: CastError?
    val receiverName: String?
    val isCasting: Boolean
    val castStrategy: CastStrategy

    fun start()
    fun stop()
    fun join()
    fun leave()
    fun exit()
    fun setConnectionCallback(callback: ChromecastConnectionCallback?)
    fun destroy()
}
