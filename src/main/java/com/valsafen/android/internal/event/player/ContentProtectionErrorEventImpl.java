/*
 * Player event that wraps a ContentProtectionException. The caller picks the EventType, and
 * getErrorObject returns the exception object passed to the constructor. No further error details
 * are read or derived from it here.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.error.ContentProtectionException;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.ContentProtectionErrorEvent;

import java.util.Date;

public class ContentProtectionErrorEventImpl extends PlayerEventBase<ContentProtectionErrorEvent> implements ContentProtectionErrorEvent {

    private final ContentProtectionException error;

    public ContentProtectionErrorEventImpl(EventType<ContentProtectionErrorEvent> type, Date timestamp, ContentProtectionException error) {
        super(type, timestamp);
        this.error = error;
    }

    @Override
    public ContentProtectionException getErrorObject() {
        return error;
    }
}
