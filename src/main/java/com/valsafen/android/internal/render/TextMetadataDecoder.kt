/*
 * Turns a metadata input buffer into a Metadata holding one time code entry, parsed from the
 * buffer's data by TimeCode.decode; a buffer with no data yields null.
 */
package com.valsafen.android.internal.render

import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import com.valsafen.android.internal.text.TimeCode
import com.valsafen.android.internal.text.TimeCodeMetadataEntry

@UnstableApi
class TextMetadataDecoder : MetadataDecoder {

    override fun decode(inputBuffer: MetadataInputBuffer): Metadata? {
        val timeCode = TimeCode.decode(inputBuffer.data ?: return null)
        return Metadata(TimeCodeMetadataEntry(timeCode))
    }
}
