/*
 * Scans the entries in order and casts the first HlsTrackMetadataEntry; when none is found, the
 * nullable cast gives null.
 */
package com.valsafen.android.internal.hls

import androidx.media3.common.Metadata
import androidx.media3.exoplayer.hls.HlsTrackMetadataEntry
import com.valsafen.android.internal.player.media3.entries

internal object HlsTrackMetadataFinder {
    /**
     * The first HLS track entry of the metadata, or null when it holds none.
     */
    fun findHlsTrackMetadataEntry(metadata: Metadata): HlsTrackMetadataEntry? =
        metadata.entries.firstOrNull { it is HlsTrackMetadataEntry } as HlsTrackMetadataEntry?
}
