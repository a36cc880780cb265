package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.SegmentNotFoundEvent;

import java.util.Date;

/**
 * Player event for a media segment that was not found. The caller chooses the EventType.
 */
public class SegmentNotFoundEventImpl extends PlayerEventBase<SegmentNotFoundEvent> implements SegmentNotFoundEvent {


    /**
     * The three fields are set once in the constructor, in the order segmentStartTime, error,
     * retryCount. The error is a plain String message rather than an exception object, and
     * retryCount is an int that the getter returns without any range check.
     */
    private final double segmentStartTime;
    private final String error;
    private final int retryCount;

    public SegmentNotFoundEventImpl(EventType<SegmentNotFoundEvent> eventType, Date timestamp, double segmentStartTime, String error, int retryCount) {
        super(eventType, timestamp);
        this.segmentStartTime = segmentStartTime;
        this.error = error;
        this.retryCount = retryCount;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public double getSegmentStartTime() {
        return segmentStartTime;
    }
}
