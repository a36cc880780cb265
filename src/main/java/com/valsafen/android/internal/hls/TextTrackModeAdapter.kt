/*
 * Lets a TextTrackImpl read and write its mode through the owning DateRangeExtractor, so the track
 * and the extractor share one value.
 */
package com.valsafen.android.internal.hls

import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl

internal class TextTrackModeAdapter(private val extractor: DateRangeExtractor) : TextTrackImpl.Adapter {
    override var mode: TextTrackMode
        get() {
            return extractor.mode
        }
        set(value) {
            extractor.mode = value
        }
}
