/*
 * Merges several media sources and links each merged period to the period of the first source,
 * which acts as primary. The first source is wrapped in LastPeriodTrackingMediaSource, so after
 * the merging source creates its child periods, the primary's period can be read back and paired
 * with the merged one.
 */
package com.valsafen.android.internal.source

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.Allocator

@OptIn(UnstableApi::class)
class PrimaryMergingMediaSource private constructor(
    private val primaryMediaSource: LastPeriodTrackingMediaSource,
    otherMediaSources: Array<MediaSource>,
) :
    WrappingMediaSource(MergingMediaSource(primaryMediaSource, *otherMediaSources)) {

    /**
     * The array must not be empty, because first() throws on an empty array; a single source
     * leaves no other sources.
     */
    constructor(mediaSources: Array<MediaSource>) :
            this(
                LastPeriodTrackingMediaSource(mediaSources.first()),
                mediaSources.copyOfRange(1, mediaSources.size)
            )

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod {
        val mediaPeriod = super.createPeriod(id, allocator, startPositionUs)
        // Relies on the merged createPeriod having just created the primary's period; checkNotNull
        // throws IllegalStateException if none was recorded.
        return PrimaryLinkedMediaPeriod(mediaPeriod, checkNotNull(primaryMediaSource.lastCreatedPeriod))
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        val primaryLinkedMediaPeriod = mediaPeriod as PrimaryLinkedMediaPeriod
        // Only periods returned by createPeriod can be passed here, since the cast unwraps them
        // before release.
        return super.releasePeriod(primaryLinkedMediaPeriod.mediaPeriod)
    }
}
