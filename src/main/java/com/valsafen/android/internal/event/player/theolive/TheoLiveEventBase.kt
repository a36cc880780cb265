package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

/**
 * @suppress
 */
abstract class TheoLiveEventBase<E : TheoLiveEvent<E>>
/**
 * Constructor of base class
 *
 * @param type Event type
 * @param date Java date
 */(
    type: EventType<E>,
    date: Date,
) : BaseEvent<E>(type, date)
