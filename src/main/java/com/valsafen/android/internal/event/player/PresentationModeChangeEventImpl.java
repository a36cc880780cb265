package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.PresentationModeChange;
import com.valsafen.android.api.player.PresentationMode;

import java.util.Date;

/**
 * Player event that carries a PresentationMode value. The caller chooses the EventType, and
 * getPresentationMode returns the mode passed to the constructor.
 */
public class PresentationModeChangeEventImpl extends PlayerEventBase<PresentationModeChange> implements PresentationModeChange {

    private final PresentationMode presentationMode;

    /**
     * Unlike most siblings, the type parameter here is PresentationModeChange without an Event
     * suffix, so the EventType passed in must match that interface.
     */
    public PresentationModeChangeEventImpl(EventType<PresentationModeChange> type, Date timestamp, PresentationMode presentationMode) {
        super(type, timestamp);
        this.presentationMode = presentationMode;
    }

    @Override
    public PresentationMode getPresentationMode() {
        return presentationMode;
    }

}
