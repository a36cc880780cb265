/*
 * Builds HLS data sources tagging each request with the data type HLS passes in and
 * replaceOpenEndedByteRange set, leaving track type unset.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsDataSourceFactory

class MetadataHlsDataSourceFactory(private val dataSourceFactory: DataSource.Factory) :
    HlsDataSourceFactory {
    override fun createDataSource(dataType: Int): DataSource {
        return MetadataDataSource(
            dataSourceFactory.createDataSource(), DataSpecMetadata(
                dataType, replaceOpenEndedByteRange = true
        ))
    }
}
