/*
 * Player event that reports a new source description, which may be null, typed SOURCECHANGE; the
 * timestamp defaults to construction time unless the caller passes a date.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SourceChangeEvent
import com.valsafen.android.api.source.SourceDescription
import java.util.Date

internal class SourceChangeEventImpl(
    date: Date = Date(),
    override val source: SourceDescription?
) : PlayerEventBase<SourceChangeEvent>(PlayerEventTypes.SOURCECHANGE, date), SourceChangeEvent
