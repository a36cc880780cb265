/*
 * Declares a log tag constant that is private, so only this file can see it.
 */
package com.valsafen.android.internal.player.track.texttrack

private const val TAG = "SubtitleViewController"
