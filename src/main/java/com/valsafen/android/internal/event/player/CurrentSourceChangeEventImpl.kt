/*
 * Immutable player event that carries the source now in use, which may be null, typed
 * CURRENTSOURCECHANGE and timestamped when it is constructed.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.CurrentSourceChangeEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.source.TypedSource
import java.util.Date

internal class CurrentSourceChangeEventImpl(
    override val currentSource: TypedSource?
) : PlayerEventBase<CurrentSourceChangeEvent>(
    PlayerEventTypes.CURRENTSOURCECHANGE,
    Date()
), CurrentSourceChangeEvent
