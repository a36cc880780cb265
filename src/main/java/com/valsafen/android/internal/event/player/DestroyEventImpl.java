package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.DestroyEvent;

import java.util.Date;

/**
 * Player event with no payload beyond the type and timestamp, both of which the caller supplies.
 */
public class DestroyEventImpl extends PlayerEventBase<DestroyEvent> implements DestroyEvent {

    public DestroyEventImpl(EventType<DestroyEvent> eventType, Date timestamp) {
        super(eventType, timestamp);
    }
}
