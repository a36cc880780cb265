/*
 * Carries decoded cues together with their track format as a parcelable metadata entry. Two custom
 * parcelers give each field its byte form.
 */
package com.valsafen.android.internal.text

import android.os.Parcelable
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.extractor.text.CuesWithTiming
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

@Parcelize
class CueMetadataEntry(
    val cue: @WriteWith<CuesWithTimingParceler> CuesWithTiming,
    val format: @WriteWith<FormatParceler> Format
) : Metadata.Entry, Parcelable
