package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.NoSupportedRepresentationFoundEvent;

import java.util.Date;

/**
 * Player event without any payload of its own; the caller supplies both the EventType and the
 * timestamp.
 */
public class NoSupportedRepresentationFoundEventImpl extends PlayerEventBase<NoSupportedRepresentationFoundEvent> implements NoSupportedRepresentationFoundEvent {

    public NoSupportedRepresentationFoundEventImpl(EventType<NoSupportedRepresentationFoundEvent> type, Date timestamp) {
        super(type, timestamp);
    }
}
