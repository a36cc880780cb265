package com.valsafen.android.api.cache

/**
 * Specifies the type of cache storage to use when creating caches or caching tasks.
 */
enum class CacheStorageType {
    /**
     * Use the legacy cache storage backend.
     */
    LEGACY,

    /**
     * Use the Media3 cache storage backend.
     */
    MEDIA3
}
