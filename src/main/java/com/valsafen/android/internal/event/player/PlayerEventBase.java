/*
 * Abstract base that every player event here extends: it binds the generic self type to
 * PlayerEvent and forwards type and timestamp to BaseEvent.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.PlayerEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class PlayerEventBase<E extends PlayerEvent<E>> extends BaseEvent<E> implements PlayerEvent<E> {
    public PlayerEventBase(EventType type, Date timestamp) {
        super(type, timestamp);
    }
}
