/*
 * Controls one player's cast sessions. The error, receiver name and state getters report the
 * outcome, which is also sent as STATECHANGE and ERROR events.
 */
package com.valsafen.android.api.cast.chromecast;

import com.valsafen.android.api.event.EventDispatcher;
import com.valsafen.android.api.event.chromecast.ChromecastEvent;

/**
 * A player's Chromecast: starts, joins, leaves and stops cast sessions, and tells of its state
 * through STATECHANGE and ERROR events.
 */
public interface Chromecast extends EventDispatcher<ChromecastEvent<?>> {
    CastError getError();

    String getReceiverName();

    /**
     * Takes the same values that StateChangeEvent.state carries.
     */
    PlayerCastState getState();

    boolean isCasting();

    void join();

    void leave();

    void setConnectionCallback(ChromecastConnectionCallback chromecastConnectionCallback);

    void start();

    void stop();
}
