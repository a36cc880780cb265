/*
 * Tracks, for one renderer track type, a time window during which playback waits after hitting
 * content whose DRM keys are missing. When a playback error arrives,
 * maybeStartStallingForMissingKey either rethrows it or opens a stall window and marks the
 * format's key ids unusable. That second path needs the current DRM session and at least one key
 * id in the format. The end time and the current session are shared state: a format change to a
 * different session, a stream change and a reset all close the window.
 */
package com.valsafen.android.internal.drm

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import com.valsafen.android.internal.util.Logger2

internal class DrmStallTracker(
    private val trackType: @C.TrackType Int,
    private val keyStatusManager: KeyStatusTracker,
) {
    /**
     * End of the stall window in elapsed-realtime microseconds; 0 means no stall is active.
     */
    private var stallUntil: Long = 0
    private var sourceDrmSession: DrmSession? = null
    fun isFormatWithMissingKey(format: Format): Boolean {
        val drmSession = sourceDrmSession ?: return false
        return keyStatusManager.hasMissingKey(drmSession, format)
    }

    fun isStalling(elapsedRealtimeUs: Long): Boolean {
        return stallUntil != 0L && elapsedRealtimeUs < stallUntil
    }

    @OptIn(UnstableApi::class)
    @Throws(ExoPlaybackException::class)
    fun maybeStartStallingForMissingKey(
        inputFormat: Format?,
        elapsedRealtimeUs: Long,
        e: ExoPlaybackException,
    ) {
        // Only one stall per window: a second error while stalling, a missing session or a format
        // with no key ids for the session's scheme all rethrow the original error.
        if (stallUntil != 0L) {
            throw e
        }
        val keyStatusManagerSession = sourceDrmSession ?: throw e
        val keyIds = inputFormat?.drmInitData?.getKeyIds(keyStatusManagerSession.schemeUuid)
        if (keyIds.isNullOrEmpty()) {
            throw e
        }
        if (Logger2.isTagEnabled("THEO_Media3")) {
            val message =
                "Missing DRM keys for ${Util.getTrackTypeString(trackType)}: $keyIds\nFormat: $inputFormat\nAttempting to select a different quality."
            Log.d("THEO_Media3", message)
            Logger2.dispatchLog(Log.DEBUG, "THEO_Media3", message)
        }
        // Example: an error at 5,000,000 us stalls until 15,000,000 us, since stallDurationUs is
        // ten seconds.
        stallUntil = elapsedRealtimeUs + stallDurationUs
        keyStatusManager.markUnknownKeysAsUnusable(keyStatusManagerSession, keyIds)
    }

    /**
     * Keeping the same session keeps any active window; switching to a different session,
     * including to or from null, clears it.
     */
    fun onInputFormatChanged(drmSession: DrmSession?) {
        val previousSession = sourceDrmSession
        sourceDrmSession = drmSession
        if (previousSession != drmSession) {
            stallUntil = 0L
        }
    }

    fun onReset() {
        stallUntil = 0L
        sourceDrmSession = null
    }

    fun onStreamChanged() {
        stallUntil = 0L
    }

    /**
     * The clock reports milliseconds, so it is scaled to microseconds to compare with stallUntil.
     */
    fun isStalling(clock: Clock): Boolean {
        return stallUntil != 0L && isStalling(clock.elapsedRealtime() * 1000)
    }
}
