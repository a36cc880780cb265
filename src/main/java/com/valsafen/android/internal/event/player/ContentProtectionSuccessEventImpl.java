/*
 * Player event that records a media track type as a plain String, with the EventType chosen by the
 * caller. The string is stored as passed, and getMediaTrackType returns it without checks or
 * conversion.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.ContentProtectionSuccessEvent;

import java.util.Date;

public class ContentProtectionSuccessEventImpl extends PlayerEventBase<ContentProtectionSuccessEvent> implements ContentProtectionSuccessEvent {

    private final String mediaTrackType;

    public ContentProtectionSuccessEventImpl(EventType<ContentProtectionSuccessEvent> type, Date timestamp, String mediaTrackType) {
        super(type, timestamp);
        this.mediaTrackType = mediaTrackType;
    }

    @Override
    public String getMediaTrackType() {
        return this.mediaTrackType;
    }
}
