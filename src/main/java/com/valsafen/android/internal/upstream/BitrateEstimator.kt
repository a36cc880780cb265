/*
 * Keeps a sliding window of recent weighted bitrate samples and publishes their weighted median as
 * the estimate. Each addEstimate call turns a byte count and duration into one sample, evicts the
 * oldest once the window is full, and recomputes the median once enough samples exist. All members
 * share one monitor, so reads, updates and reset do not interleave.
 */
package com.valsafen.android.internal.upstream

import kotlin.collections.ArrayDeque
import kotlin.time.Duration
import kotlin.time.DurationUnit

class BitrateEstimator {
    /**
     * The getter is synchronized on the same monitor as addEstimate and reset, so readers see a
     * fully recomputed value.
     */
    @get:Synchronized
    var estimate: Long = BitrateEstimatorConstants.UNDEFINED_ESTIMATE
        private set
    private var sum: Long = 0
    private val samples = ArrayDeque<BitrateSample>(30)

    /**
     * Orders samples by ascending bitrate, which the weighted-median walk relies on.
     */
    internal class BitrateComparator<T : BitrateSample> : Comparator<BitrateSample> {
        override fun compare(o1: BitrateSample, o2: BitrateSample): Int {
            return compareValues(o1.bitRate , o2.bitRate)
        }
    }

    @Synchronized
    fun addEstimate(size: Long, duration: Duration) {
        // A duration under one whole microsecond is skipped because it would divide by zero.
        if (duration.inWholeMicroseconds == 0L) return

        // Converts bytes per microsecond to bits per second; for example, 1000 bytes in 1000 µs
        // gives 8,000,000 bps.
        val currentBitrateBps = (8 * 1_000_000 * size / duration.inWholeMicroseconds)
        val currentSample = BitrateSample(currentBitrateBps, size)

        // Once the window holds SAMPLE_BUFFER_SIZE samples, the oldest is dropped and its weight
        // leaves the running total, so sum always equals the total weight of the window.
        if (samples.size == BitrateEstimatorConstants.SAMPLE_BUFFER_SIZE) {
            val sampleToRm = samples.removeFirst()
            sum -= sampleToRm.weight
        }

        samples += currentSample
        sum += currentSample.weight

        // With fewer than MINIMUM_SAMPLES samples, the previous estimate is kept unchanged.
        if (samples.size < BitrateEstimatorConstants.MINIMUM_SAMPLES) return

        // Weighted median: the bitrate at which the sorted samples reach half of the total weight.
        var percentBuffer = 0.0
        // Example: sorted weights 1000, 1000 and 2000 give shares of 0.25, 0.25 and 0.5; the
        // running total reaches 0.5 at the second sample, so its bitrate becomes the estimate.
        for (sample in samples.sortedWith(BitrateComparator<BitrateSample>())) {
            val p = sample.weight / sum.toDouble()
            percentBuffer += p
            estimate = sample.bitRate
            if (percentBuffer >= 0.5) break
        }
    }

    @Synchronized
    fun reset() {
        estimate = BitrateEstimatorConstants.UNDEFINED_ESTIMATE
        sum = 0
        samples.clear()
    }
}
