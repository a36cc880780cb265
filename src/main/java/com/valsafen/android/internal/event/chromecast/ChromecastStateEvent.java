/*
 * Holds the new PlayerCastState and passes type and timestamp to ChromecastEventBase; the cast
 * integration dispatches one with the STATECHANGE type on every state change, after updating its
 * own state.
 */
package com.valsafen.android.internal.event.chromecast;

import com.valsafen.android.api.cast.chromecast.PlayerCastState;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.chromecast.StateChangeEvent;

import java.util.Date;

/**
 * The player's cast state changed to the state it holds.
 */
public class ChromecastStateEvent extends ChromecastEventBase<StateChangeEvent> implements StateChangeEvent {

    private final PlayerCastState state;

    public ChromecastStateEvent(EventType<StateChangeEvent> type, Date timestamp, PlayerCastState state) {
        super(type, timestamp);
        this.state = state;
    }

    @Override
    public PlayerCastState getState() {
        return state;
    }
}
