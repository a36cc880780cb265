package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.contentprotection.KeySystemId;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.LicenseRequestGeneratedEvent;

import java.util.Date;

/**
 * Player event that carries a KeySystemId, with the EventType chosen by the caller. The
 * constructor stores the key system identifier once, and getKeySystemId returns it. Nothing else
 * is stored or computed here.
 */
public class LicenseRequestGeneratedEventImpl extends PlayerEventBase<LicenseRequestGeneratedEvent> implements LicenseRequestGeneratedEvent {
    private final KeySystemId keySystemId;

    public LicenseRequestGeneratedEventImpl(EventType<LicenseRequestGeneratedEvent> type, Date timestamp, KeySystemId keySystemId) {
        super(type, timestamp);
        this.keySystemId = keySystemId;
    }

    @Override
    public KeySystemId getKeySystemId() {
        return keySystemId;
    }
}
