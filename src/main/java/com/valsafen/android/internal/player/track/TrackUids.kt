/*
 * Two independent atomic counters keep track uids and cue uids unique even when several threads
 * create them at once.
 */
package com.valsafen.android.internal.player.track

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Hands out the uids of tracks and cues: unique within the process, counting up from 0.
 */
object TrackUids {
    private val trackUid = AtomicInteger()
    private val cueUid = AtomicLong()

    /**
     * JvmStatic lets Java callers skip INSTANCE.
     */
    @JvmStatic
    fun nextTrackUid(): Int = trackUid.getAndIncrement()

    @JvmStatic
    fun nextCueUid(): Long = cueUid.getAndIncrement()
}
