/*
 * Holds the CastError of a failed cast and passes type and timestamp to ChromecastEventBase; the
 * cast integration creates it with the ERROR type when a session fails to start or resume.
 */
package com.valsafen.android.internal.event.chromecast;

import com.valsafen.android.api.cast.chromecast.CastError;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.chromecast.ErrorEvent;

import java.util.Date;

/**
 * Casting failed with the error it holds.
 */
public class ChromecastErrorEvent extends ChromecastEventBase<ErrorEvent> implements ErrorEvent {

    private final CastError error;

    public ChromecastErrorEvent(EventType<ErrorEvent> type, Date timestamp, CastError error) {
        super(type, timestamp);
        this.error = error;
    }

    @Override
    public CastError getError() {
        return error;
    }
}
