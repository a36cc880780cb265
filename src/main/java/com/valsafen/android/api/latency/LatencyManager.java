/*
 * Reports current latency and configuration, both nullable, and switches latency control on or
 * off; isMonitoringLivePlayback is reported separately from isEnabled.
 */
package com.valsafen.android.api.latency;

import androidx.annotation.Nullable;

/**
 * The live latency control of a player.
 */
public interface LatencyManager {
    /** The distance to the live edge, in seconds, or null when not playing live. */
    @Nullable
    Double getCurrentLatency();

    @Nullable
    LatencyConfiguration getCurrentLatencyConfiguration();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isMonitoringLivePlayback();
}
