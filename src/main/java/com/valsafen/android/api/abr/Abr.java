/*
 * Declares the adaptive bitrate controls as get/set pairs: the strategy, an optional resolution
 * cap and the buffer target.
 */
package com.valsafen.android.api.abr;

import android.util.Size;

import androidx.annotation.Nullable;

/**
 * The adaptive bitrate settings of a player.
 */
public interface Abr {
    AbrStrategyConfiguration getAbrStrategy();

    void setAbrStrategy(AbrStrategyConfiguration abrStrategyConfiguration);

    /**
     * May be null, and the setter accepts null too.
     */
    @Nullable
    Size getPreferredMaximumResolution();

    void setPreferredMaximumResolution(@Nullable Size maximumResolution);

    /** The buffer, in seconds, the player loads ahead before it stops loading. */
    int getTargetBuffer();

    void setTargetBuffer(int targetBuffer);
}
