/*
 * Decides whether a format may be chosen based on whether its media is already in a cache.
 * startSelection opens one CacheSelection per selection pass, holding the queued chunks and
 * optional per-format chunk iterators. canSelectFormat checks the format's next chunk from its
 * iterator, then queued chunks of that format, and records any cache hit. Calling reset at the end
 * of a pass with no hit turns shouldUseCache off on the owning selector, and nothing turns it back
 * on.
 */
package com.valsafen.android.internal.trackselection

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator

internal class CachedChunkSelector(
    private val cache: Cache?,
    private val cacheKeyFactory: CacheKeyFactory,
) {
    /**
     * Starts true only when a cache is given; the only later change is reset setting it to false.
     */
    var shouldUseCache: Boolean = cache != null
        private set

    fun startSelection(
        queue: List<MediaChunk>,
        mediaChunkIterators: Array<out MediaChunkIterator>? = null,
    ): CacheSelection {

        return CacheSelection(
            cache = cache,
            cacheKeyFactory = cacheKeyFactory,
            queue = queue,
            mediaChunkIterators = mediaChunkIterators,
        )
    }

    @OptIn(UnstableApi::class)
    internal inner class CacheSelection(
        private val cache: Cache?,
        private val cacheKeyFactory: CacheKeyFactory,
        private val queue: List<MediaChunk>,
        private val mediaChunkIterators: Array<out MediaChunkIterator>?,
    ) {
        /**
         * Once true it stays true for this selection, which is what keeps reset from disabling the
         * cache.
         */
        var didHitCache: Boolean = false
            private set

        fun canSelectFormat(format: Format, formatIndex: Int): Boolean {
            // The iterator is found by format index; a null array or an out-of-range index skips
            // straight to the queue scan.
            val lastFormatChunkIterator = mediaChunkIterators?.getOrNull(formatIndex)
            if (lastFormatChunkIterator != null) {
                // Resetting first makes next() land on the iterator's first chunk, whatever
                // earlier callers left it at.
                lastFormatChunkIterator.reset()
                val dataSpec = if (lastFormatChunkIterator.next()) {
                    lastFormatChunkIterator.dataSpec
                } else {
                    null
                }

                // Puts the iterator back at its starting position so reading it here leaves no
                // trace for later users.
                lastFormatChunkIterator.reset()
                if (dataSpec != null && cache != null) {
                    val key = cacheKeyFactory.buildCacheKey(dataSpec)
                    // A positive result means bytes at the chunk's start position are cached, for
                    // example a 1000-byte chunk with its first 200 bytes stored gives 200 and
                    // counts as a hit.
                    val cachedBytes = cache.getCachedLength(key, dataSpec.position, dataSpec.length)
                    if (cachedBytes > 0) {
                        didHitCache = true
                        return true
                    }
                }
            }

            // Fallback: any queued chunk whose format equals this one and has cached bytes at its
            // start also counts as a hit.
            for (chunk in queue) {
                if (chunk.trackFormat == format) {
                    val dataSpec = chunk.dataSpec
                    if (cache != null) {
                        val key = cacheKeyFactory.buildCacheKey(dataSpec)
                        val cachedBytes = cache.getCachedLength(key, dataSpec.position, dataSpec.length)
                        if (cachedBytes > 0) {
                            didHitCache = true
                            return true
                        }
                    }
                }
            }

            // Reached when there is no cache, no chunk to look at, or nothing cached, and
            // didHitCache is left unchanged.
            return false
        }

        fun reset() {
            if (!didHitCache) {
                // if there was no cache hit, prevent future selections.
                shouldUseCache = false
            }
        }
    }
}
