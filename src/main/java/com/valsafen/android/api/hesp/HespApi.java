package com.valsafen.android.api.hesp;

import org.json.JSONObject;

/**
 * The HESP live API of a player.
 */
public interface HespApi {
    void addEventListener(EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    JSONObject getManifest();

    void goLive();

    boolean isLive();

    interface EventListener {
        void onGoLive();

        void onLatencyRecoverySeek();
    }
}
