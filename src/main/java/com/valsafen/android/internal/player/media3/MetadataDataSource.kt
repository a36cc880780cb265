/*
 * Wraps another DataSource, passing every call straight through except open, which attaches
 * DataSpecMetadata to the request as its custom data. The nested factory builds one wrapper per
 * created source, copying its current mutable settings into the metadata.
 */
package com.valsafen.android.internal.player.media3

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * MetadataDataSource associates [DataSpecMetadata] metadata with media player data load via
 * the DataSource. MetadataDataSource wraps a DataSource that is finally responsible for data loading.
 */
class MetadataDataSource(private val dataSource: DataSource, private val metadata: DataSpecMetadata) :
    DataSource {

    override fun addTransferListener(transferListener: TransferListener) {
        dataSource.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun close() {
        dataSource.close()
    }

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> {
        return dataSource.responseHeaders
    }

    override fun getUri(): Uri? {
        return dataSource.uri
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // Metadata already attached to the request is merged with this source's metadata
        val existingMetaData : DataSpecMetadata? = dataSpec.customData as? DataSpecMetadata
        // This source's non-default values override those already on the request, e.g. request
        // trackType 2 with own trackType -1 keeps 2; missing or foreign custom data is replaced by
        // this metadata.
        val mergedMetaData =  existingMetaData?.merge(metadata) ?: metadata
        // The request is rebuilt rather than changed, since a DataSpec is immutable.
        return dataSource.open(dataSpec.buildUpon().setCustomData(mergedMetaData).build())
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return dataSource.read(buffer, offset, length)
    }

    /**
     * A Factory producing DataSource with metadata attached
     */
    class MetadataDataSourceFactory(
        private val dataSourceFactory: DataSource.Factory,
        private val replaceOpenEndedByteRange: Boolean = false
    ) : DataSource.Factory {

        /**
         * Defaults match DataSpecMetadata's unset values; callers may change them between
         * createDataSource calls, and each source keeps the values current when it was made.
         */
        var dataType = 0
        var trackType = -1
        var useForBandwidthMeasurement = false

        override fun createDataSource(): MetadataDataSource {
            return MetadataDataSource(
                dataSourceFactory.createDataSource(), DataSpecMetadata(
                    dataType = dataType,
                    trackType = trackType,
                    useForBandwidthMeasurement = useForBandwidthMeasurement,
                    replaceOpenEndedByteRange = replaceOpenEndedByteRange,
                )
            )
        }
    }
}
