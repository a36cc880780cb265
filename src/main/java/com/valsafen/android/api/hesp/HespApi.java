package com.valsafen.android.api.hesp;

/**
 * The HESP live API of a player.
 */
public interface HespApi {
}
