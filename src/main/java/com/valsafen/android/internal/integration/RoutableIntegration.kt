/*
 * backingPlayer is mutable so the link below can be replaced; destroy takes a detachOnly flag and
 * an optional result callback.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.ResultCallback

/**
 * An integration that sits in the player chain: it plays through [contentPlayer] and hands on to
 * the [backingPlayer] below it.
 */
internal interface RoutableIntegration : Integration {
    var backingPlayer: ContentPlayer
    val contentPlayer: ContentPlayer
    fun setup()
    fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?)
}
