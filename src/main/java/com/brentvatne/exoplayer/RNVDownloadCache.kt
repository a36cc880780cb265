package com.brentvatne.exoplayer

import android.content.Context

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

/**
 * Singleton cache instance for video downloads and cached playback.
 */
object RNVDownloadCache {
    /**
     * Null until init runs; callers must handle a missing cache rather than assume one exists.
     */
    var cache: SimpleCache? = null
        private set

    @Synchronized
    fun init(context: Context) {
        // Only one SimpleCache may use a given folder at a time, so repeated init calls keep the
        // first instance.
        if (cache != null) return
        cache = SimpleCache(
            File(context.cacheDir, "RNVDownloadCache"),
            NoOpCacheEvictor(),
            StandaloneDatabaseProvider(context)
        )
    }

    /**
     * Returns a DataSource.Factory for cache-backed playback of previously downloaded content.
     * The upstream factory is used as fallback for cache misses.
     */
    fun getCacheFactory(upstreamFactory: HttpDataSource.Factory): DataSource.Factory {
        // Without an initialized cache, playback falls back to plain network reads instead of
        // failing.
        return cache?.let {
            CacheDataSource.Factory()
                .setCache(it)
                .setUpstreamDataSourceFactory(upstreamFactory)
        } ?: upstreamFactory
    }

    /**
     * Returns a cache-only DataSource.Factory that reads exclusively from cache,
     * or null if the cache has not been initialized.
     */
    fun getCacheOnlyFactory(): DataSource.Factory? {
        return cache?.let {
            // No upstream is set, so a cache miss cannot fall back to the network.
            CacheDataSource.Factory().setCache(it)
        }
    }
}
