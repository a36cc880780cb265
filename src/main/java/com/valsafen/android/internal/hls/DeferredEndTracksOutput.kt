/*
 * Holds back the wrapped output's endTracks() until the wrapper is told that input has ended, and
 * creates each wrapped track output only when data first reaches it. An extractor calls track()
 * and endTracks() on this wrapper as usual, but endTracks() only records the request, and a later
 * signalEndOfInput() forwards it at most once. track() returns a LazyTrackOutput that fetches the
 * real track on its first format or sample call.
 */
package com.valsafen.android.internal.hls

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import kotlin.LazyThreadSafetyMode

/**
 * An ExtractorOutput wrapper that defers the call to `endTracks()` of the wrapped output to
 * when `signalEndOfInput()` is called on the wrapper. Track outputs of the wrapped output are
 * only requested once they are first used.
 */
class DeferredEndTracksOutput(
    private val output: ExtractorOutput
) : ExtractorOutput {
    /**
     * Set by endTracks(); tracksEnded ensures the forwarded call happens once even if end of input
     * is signalled repeatedly.
     */
    private var shouldEndTracks = false
    private var tracksEnded = false

    override fun endTracks() {
        shouldEndTracks = true
    }

    fun signalEndOfInput() {
        // If endTracks() was never requested, nothing is forwarded and the wrapped output's tracks
        // stay open.
        if (shouldEndTracks && !tracksEnded) {
            output.endTracks()
            tracksEnded = true
        }
    }

    override fun track(id: Int, type: Int): TrackOutput {
        return LazyTrackOutput(id, type)
    }

    override fun seekMap(seekMap: SeekMap) {
        output.seekMap(seekMap)
    }

    inner class LazyTrackOutput(private val id: Int, private val type: Int) : TrackOutput {
        /**
         * Until one of the methods below runs, output.track() is not called, so a track that never
         * gets a format or sample is never created on the wrapped output.
         */
        private val trackOutput by lazy(LazyThreadSafetyMode.NONE) {
            output.track(id, type)
        }

        override fun format(format: Format) {
            trackOutput.format(format)
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            return trackOutput.sampleData(input, length, allowEndOfInput, sampleDataPart)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            trackOutput.sampleMetadata(timeUs, flags, size, offset, cryptoData)
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            trackOutput.sampleData(data, length, sampleDataPart)
        }
    }
}
