package com.valsafen.android.internal.player.media3

/**
 * Sets value for the amount of media, in milliseconds, that must be buffered before playback will start or resume
 * following user initiated actions such as A) starting play back in an ended state, B) seeking,
 * or C) starting the player.
 */
const val BUFFER_BEFORE_PLAYBACK_MS = 300
