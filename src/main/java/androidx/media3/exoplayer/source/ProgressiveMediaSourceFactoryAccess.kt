package androidx.media3.exoplayer.source

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi

/**
 * Opens media3's package-private single-track lazy loading to the player's media source factory.
 */
@OptIn(UnstableApi::class)
internal fun ProgressiveMediaSource.Factory.enableLazyLoadingWithSingleTrackInternal(
    trackId: Int,
    format: Format,
): ProgressiveMediaSource.Factory = enableLazyLoadingWithSingleTrack(trackId, format)
