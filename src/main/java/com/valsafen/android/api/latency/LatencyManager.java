package com.valsafen.android.api.latency;

/**
 * The live latency control of a player.
 */
public interface LatencyManager {
}
