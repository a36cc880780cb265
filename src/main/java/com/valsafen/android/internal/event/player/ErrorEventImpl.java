package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.error.ValsaFenException;
import com.valsafen.android.api.event.player.ErrorEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.ERROR. It holds the ValsaFenException passed
 * to the constructor, and getErrorObject returns that same object. No message or cause is derived
 * from it.
 */
public class ErrorEventImpl extends PlayerEventBase<ErrorEvent> implements ErrorEvent {

    private final ValsaFenException error;

    public ErrorEventImpl(Date timestamp, ValsaFenException error) {
        super(PlayerEventTypes.ERROR, timestamp);
        this.error = error;
    }

    @Override
    public ValsaFenException getErrorObject() {
        return error;
    }
}
