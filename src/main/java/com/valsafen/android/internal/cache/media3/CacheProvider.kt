/*
 * Hands out lazily created, process-wide Media3 caching objects, so that playback data sources and
 * downloads share one disk cache, one metadata database and one download manager. Each
 * synchronized getter creates its object on the first call and returns the same instance
 * afterwards. The database provider is created first because the download index and the cache both
 * store their metadata through it. The download manager is then built from the cache, key factory
 * and index returned by the other getters.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.WritableDownloadIndex

import com.valsafen.android.internal.cache.CacheDirectoryProvider
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource.NetworkDataSourceFactory

import java.io.File

/**
 * The constructor is private, so all access goes through the companion object and no instances
 * exist.
 */
internal class CacheProvider private constructor() {
    companion object {
        private var cache: Cache? = null
        private var databaseProvider: DatabaseProvider? = null
        private var downloadManager: ExoDownloadManager? = null
        private var downloadIndex: WritableDownloadIndex? = null
        private var cacheDataSourceFactory: CacheDataSource.Factory? = null
        private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT

        @UnstableApi
        @Synchronized
        fun getDatabaseProvider(context: Context): DatabaseProvider {
            val databaseProvider = Companion.databaseProvider
            if (databaseProvider == null) {
                // Created once here; both the download index and the SimpleCache are given this
                // provider, so they share one database.
                val p = StandaloneDatabaseProvider(context)
                Companion.databaseProvider = p
                return p
            }
            return databaseProvider
        }

        @UnstableApi
        @Synchronized
        fun getDownloadIndex(context: Context): WritableDownloadIndex {
            val downloadIndex = Companion.downloadIndex
            if (downloadIndex == null) {
                // Built on the shared database provider, and the same instance is handed to the
                // download manager, so both read and write one index.
                val i = DefaultDownloadIndex(getDatabaseProvider(context), "THEOCache")
                Companion.downloadIndex = i
                return i
            }
            return downloadIndex
        }

        @UnstableApi
        @Synchronized
        fun getCache(context: Context): Cache {
            var cache = Companion.cache
            if (cache == null) {
                // With NoOpCacheEvictor nothing is evicted for size, so entries stay until
                // removed. Media3 allows only one SimpleCache per directory, which is why this
                // single instance is reused.
                cache = SimpleCache(
                    File(CacheDirectoryProvider.getMedia3CacheDirectory(context)),
                    NoOpCacheEvictor(),
                    getDatabaseProvider(context)
                )
                Companion.cache = cache
            }
            return cache
        }

        @UnstableApi
        fun getCacheDataSourceFactory(
            context: Context, network: NetworkManager
        ): CacheDataSource.Factory {
            // A new factory is built on each call, but it wraps the singleton cache and the same
            // key factory as downloads, so playback finds downloaded data under the same keys;
            // misses fall through to the network-backed upstream.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(getCache(context))
                .setCacheKeyFactory(getCacheKeyFactory())
                .setUpstreamDataSourceFactory(
                    NetworkDataSourceFactory(network)
                )
            return cacheDataSourceFactory
        }

        fun getCacheKeyFactory(): CacheKeyFactory {
            return cacheKeyFactory
        }

        @UnstableApi
        @Synchronized
        fun getDownloadManager(context: Context, network: NetworkManager): ExoDownloadManager {
            val manager = downloadManager
            if (manager == null) {
                // Created once, from the same cache, key factory and index as the other getters;
                // its constructor leaves the Media3 manager paused until initialization finishes.
                val newManager = ExoDownloadManager(
                    context, network, getCache(context), getCacheKeyFactory(), getDownloadIndex(context)
                )
                downloadManager = newManager
                return newManager
            }
            return manager
        }
    }
}
