package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.MediaEncryptedEvent;

import java.util.Date;

/**
 * Player event that carries a playback position together with initialization data and its type,
 * both kept as plain Strings. The caller chooses the EventType.
 */
public class MediaEncryptedEventImpl extends PlayerEventBase<MediaEncryptedEvent> implements MediaEncryptedEvent {

    private final double currentTime;
    private final String initDataType;
    private final String initData;

    /**
     * initDataType comes before initData in the parameter list, and both are Strings, so passing
     * them in swapped order still compiles and would silently mix up the two getters.
     */
    public MediaEncryptedEventImpl(EventType<MediaEncryptedEvent> type, Date timestamp, double currentTime, String initDataType, String initData) {
        super(type, timestamp);
        this.currentTime = currentTime;
        this.initDataType = initDataType;
        this.initData = initData;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public String getInitData() {
        return initData;
    }

    @Override
    public String getInitDataType() {
        return initDataType;
    }
}
