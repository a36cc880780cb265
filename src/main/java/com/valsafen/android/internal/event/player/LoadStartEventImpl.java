package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.LoadStartEvent;

import java.util.Date;

/**
 * Player event with no fields of its own; the caller supplies both the EventType and timestamp.
 */
public class LoadStartEventImpl extends PlayerEventBase<LoadStartEvent> implements LoadStartEvent {

    public LoadStartEventImpl(EventType<LoadStartEvent> type, Date timestamp) {
        super(type, timestamp);
    }
}
