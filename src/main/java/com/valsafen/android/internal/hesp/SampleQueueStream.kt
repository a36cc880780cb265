/*
 * Adapts a media3 SampleQueue to the SampleStream interface by passing each call through. Each
 * call passes false for the queue's loading-finished or end-of-queue flag.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream

@OptIn(UnstableApi::class)
internal class SampleQueueStream(private val sampleQueue: SampleQueue) : SampleStream {

    override fun isReady(): Boolean = sampleQueue.isReady(false)

    override fun maybeThrowError() { sampleQueue.maybeThrowError() }

    override fun readData(
        formatHolder: FormatHolder,
        buffer: DecoderInputBuffer,
        readFlags: Int
    ): Int = sampleQueue.read(formatHolder, buffer, readFlags, false)

    /**
     * Counts the samples before positionUs, discards exactly that many, and returns the count.
     */
    override fun skipData(positionUs: Long): Int {
        val skippedCount = sampleQueue.getSkipCount(positionUs, false)
        sampleQueue.skip(skippedCount)
        return skippedCount
    }

}
