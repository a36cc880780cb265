/*
 * Common type of a player's integrations; each names its kind.
 */
package com.valsafen.android.api;

/**
 * An integration added to a player (ads, DVR, live, ...).
 */
public interface Integration {
    IntegrationType getType();
}
