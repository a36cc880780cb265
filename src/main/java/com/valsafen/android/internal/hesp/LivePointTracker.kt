/*
 * Estimates the server's current media time from offsets between server media time and the device
 * clock. The offsets come from three references: audio emsg, video emsg and manifest.
 * estimatedServerCurrentTime adds the chosen offset to SystemClock.elapsedRealtime and returns
 * null until a setter has run. reset drops only the emsg offsets, so after it the manifest offset
 * is used if one is set.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@UnstableApi
class LivePointTracker {

    /**
     * Each offset is serverMediaTime minus localAbsoluteTimestamp. For example, server time 100s
     * at local 40s gives 60s, and at local 45s the estimate is 105s. This only holds when the
     * local timestamps use the elapsedRealtime clock.
     */
    private var emsgBasedServerLivePointAudioOffset: Duration? = null
    private var emsgBasedServerLivePointVideoOffset: Duration? = null
    private var manifestBasedServerLivePointOffset: Duration? = null

    fun estimatedServerCurrentTime(): Duration? {
        // When both emsg offsets are set, the smaller one wins, which gives the earlier estimate.
        // When only one is set, that one is used.
        val emsgBasedLivePlaybackPosition = listOfNotNull(emsgBasedServerLivePointVideoOffset, emsgBasedServerLivePointAudioOffset).minOrNull()
        val manifestBasedLivePlaybackPosition = manifestBasedServerLivePointOffset

        // The live pointer can be updated via different methods:
        // 1. emsg boxes in the segments
        // 2. Specific timestamps in the manifest
        // The emsg based offset takes precedence over the manifest based one.
        val livePlaybackPositionEstimation = emsgBasedLivePlaybackPosition ?: manifestBasedLivePlaybackPosition ?: return null

        return SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) + livePlaybackPositionEstimation
    }

    /**
     * The manifest offset is left as it is.
     */
    fun reset() {
        emsgBasedServerLivePointAudioOffset = null
        emsgBasedServerLivePointVideoOffset = null
    }

    fun setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(
        localAbsoluteTimestamp: Duration,
        serverMediaTime: Duration,
    ) {
        emsgBasedServerLivePointAudioOffset = serverMediaTime - localAbsoluteTimestamp
    }

    fun setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(
        localAbsoluteTimestamp: Duration,
        serverMediaTime: Duration,
    ) {
        emsgBasedServerLivePointVideoOffset = serverMediaTime - localAbsoluteTimestamp
    }

    fun setLocalAbsoluteTimeAndServerMediaTimeManifestReference(
        localAbsoluteTimestamp: Duration,
        serverMediaTime: Duration,
    ) {
        manifestBasedServerLivePointOffset = serverMediaTime - localAbsoluteTimestamp
    }

}
