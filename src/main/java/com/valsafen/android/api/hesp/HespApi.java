/*
 * Exposes a player's HESP live controls: listeners added here are called back on going live and on
 * latency recovery seeks, while goLive and isLive move to and report the live point.
 */
package com.valsafen.android.api.hesp;

import org.json.JSONObject;

/**
 * The HESP live API of a player.
 */
public interface HespApi {
    /**
     * Called back when the player goes live or seeks to recover its latency.
     */
    interface EventListener {
        void onGoLive();

        void onLatencyRecoverySeek();
    }

    void addEventListener(EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    /**
     * The manifest of the HESP source, or null when none is known.
     */
    JSONObject getManifest();

    /**
     * Seeks the player to the live point.
     */
    void goLive();

    boolean isLive();
}
