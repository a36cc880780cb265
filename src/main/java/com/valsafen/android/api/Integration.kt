package com.valsafen.android.api

/**
 * An integration added to a player (ads, DVR, live, ...).
 */
interface Integration
