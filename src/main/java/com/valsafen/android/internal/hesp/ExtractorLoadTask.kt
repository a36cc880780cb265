/*
 * Runs one blocking load that reads the resource described by dataSpec and feeds it, through the
 * given Extractor, until the extractor stops asking for more data or the load is cancelled. The
 * transfer listener is attached at construction, before any load. The Loader calls load on its own
 * thread, and cancelLoad may arrive from another thread at any time. The data source is always
 * closed on the way out.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.StatsDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.PositionHolder
import java.io.IOException

@UnstableApi
class ExtractorLoadTask(
    dataSourceFactory: DataSource.Factory,
    val dataSpec: DataSpec,
    private val extractor: Extractor,
    transferListener: TransferListener,
    val trackFormat: Format,
    val trackSelection: ExoTrackSelection,
    val dataType: Int,
): Loader.Loadable {

    /**
     * The StatsDataSource wrapper counts the bytes and the response details of the underlying
     * source, so the caller can report them once the load ends.
     */
    val dataSource: StatsDataSource = StatsDataSource(dataSourceFactory.createDataSource())
    val loadTaskId: Long = LoadEventInfo.getNewId()

    @Volatile
    private var loadCanceled = false

    init {
        dataSource.addTransferListener(transferListener)
    }

    override fun cancelLoad() {
        loadCanceled = true
    }

    @Throws(IOException::class)
    override fun load() {
        try {
            // The position is dataSpec.position, so the extractor sees absolute offsets. The
            // length is whatever open resolves, which may be unset for open-ended reads.
            val input = DefaultExtractorInput(dataSource, dataSpec.position, dataSource.open(dataSpec))
            val positionHolder = PositionHolder()
            var result: Int = Extractor.RESULT_CONTINUE
            // The flag is checked only between reads, so a cancel takes effect once the current
            // read returns.
            while (!loadCanceled) {
                result = extractor.read(input, positionHolder)
                if (result != Extractor.RESULT_CONTINUE) {
                    break;
                }
            }
        } finally {
            // This runs even when open or read throws, and the IOException still reaches the
            // Loader.
            DataSourceUtil.closeQuietly(dataSource)
        }
    }

}
