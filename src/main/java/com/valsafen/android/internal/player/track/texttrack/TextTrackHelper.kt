/*
 * Declares an empty internal class that has no members, constructor parameters or behavior.
 */
package com.valsafen.android.internal.player.track.texttrack

internal class TextTrackHelper
