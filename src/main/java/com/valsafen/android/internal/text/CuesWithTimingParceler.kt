/*
 * Writes cues to a Parcel as the start time followed by a CueEncoder byte array, and reads them
 * back in the same order with CueDecoder.
 */
package com.valsafen.android.internal.text

import android.os.Parcel
import androidx.media3.extractor.text.CueDecoder
import androidx.media3.extractor.text.CueEncoder
import androidx.media3.extractor.text.CuesWithTiming
import kotlinx.parcelize.Parceler

internal object CuesWithTimingParceler : Parceler<CuesWithTiming> {
    override fun create(parcel: Parcel): CuesWithTiming {
        val startTimeUs = parcel.readLong()
        // Throws NullPointerException if the parcel held a null array here.
        val bytes = parcel.createByteArray()!!
        return CueDecoder().decode(startTimeUs, bytes, 0, bytes.size)
    }

    override fun CuesWithTiming.write(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeLong(startTimeUs)
        parcel.writeByteArray(CueEncoder().encode(cues, durationUs))
    }
}
