package com.valsafen.android.internal.text

import androidx.media3.common.Metadata

/**
 * [Metadata.Entry] that holds a [TimeCode].
 */
class TimeCodeMetadataEntry(val timeCode: TimeCode): Metadata.Entry
