/*
 * Bridges JavaScript cache requests to the native download cache. It checks each incoming source
 * and stores its DRM metadata in RNVDownloadIndex. It then hands the real work to an
 * RNVCacheManager that is built on first use. Progress reported by the manager is sent back to
 * JavaScript as "VideoCacheProgress" device events. Results return through the Promise passed in,
 * which is either settled here or handed to the cache manager.
 */
package com.brentvatne.react

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.DataSourceUtil
import com.brentvatne.exoplayer.RNVCacheManager
import com.brentvatne.exoplayer.RNVDownloadIndex
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native module that exposes cache management APIs to JavaScript.
 * Provides methods to manually cache video sources for offline playback.
 */
class VideoCacheManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    init {
        // The download index records every cached source and its DRM metadata, so it is ready
        // before any call reads or writes it.
        RNVDownloadIndex.init(reactContext)
    }

    /**
     * JavaScript finds this module under the name "VideoCacheManager".
     */
    override fun getName(): String {
        return "VideoCacheManager"
    }

    /**
     * The manager is created on first access rather than at construction. It gets two HTTP factory
     * lambdas: the second carries the shared DefaultBandwidthMeter singleton, while the first has
     * no meter.
     */
    private val cacheManager by lazy {
        RNVCacheManager(
            context = reactApplicationContext.applicationContext,
            httpDataSourceFactory = {
                DataSourceUtil.getDefaultHttpDataSourceFactory(reactApplicationContext, null, null)
            },
            bandwidthHttpDataSourceFactory = {
                DataSourceUtil.getDefaultHttpDataSourceFactory(
                    reactApplicationContext,
                    DefaultBandwidthMeter.getSingletonInstance(reactApplicationContext),
                    null
                )
            }
        )
    }

    private fun emitProgress(
        uri: String,
        isCached: Boolean,
        hasPersistentLicense: Boolean,
        cachedUri: String?,
        cacheProgress: Double?
    ) {
        val params = Arguments.createMap()
        params.putString("uri", uri)
        params.putBoolean("isCached", isCached)
        params.putBoolean("hasPersistentLicense", hasPersistentLicense)
        // Null optional values are left out of the event map, so JavaScript sees the key as absent
        // rather than as null.
        if (cachedUri != null) {
            params.putString("cachedUri", cachedUri)
        }
        if (cacheProgress != null) {
            params.putDouble("cacheProgress", cacheProgress)
        }
        // The event goes out on the device emitter under the name "VideoCacheProgress", so
        // listeners subscribe to that name.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("VideoCacheProgress", params)
    }

    /**
     * Caches a video source for offline playback.
     */
    @ReactMethod
    fun cacheSource(source: ReadableMap?, promise: Promise) {
        if (source == null) {
            promise.reject("INVALID_SOURCE", "Source is null")
            return
        }

        // When the map has no usable URI, parsedSource.uri is null and the request is rejected
        // just below.
        val parsedSource = Source.parse(source, reactApplicationContext)
        val uri = parsedSource.uri?.toString()

        if (uri == null) {
            promise.reject("INVALID_SOURCE", "Source URI is null")
            return
        }

        val drmProps = parsedSource.drmProps
        // Metadata is stored only when a DRM type is set, and before caching starts, so
        // listCachedSources can later report hasPersistentLicense true. Calling init again does
        // nothing once the index exists.
        if (drmProps?.drmType != null) {
            RNVDownloadIndex.init(reactApplicationContext)
            RNVDownloadIndex.storeDrmMetadata(uri, drmProps)
        }

        // Each progress update from the manager is tagged with the original URI string before it
        // is emitted.
        cacheManager.cacheSource(parsedSource, promise) { isCached, hasPersistentLicense, cachedUri, cacheProgress ->
            emitProgress(uri, isCached, hasPersistentLicense, cachedUri, cacheProgress)
        }
    }

    /**
     * Removes a cached video source.
     */
    @ReactMethod
    fun removeCachedSource(uri: String, promise: Promise) {
        // This is null for sources cached without a DRM type; the manager receives it either way.
        val persistentLicense = RNVDownloadIndex.getDrmMetadata(uri)
        cacheManager.removeCachedSource(uri, persistentLicense, promise)
    }

    /**
     * Clears the entire video cache.
     */
    @ReactMethod
    fun clearCache(promise: Promise) {
        cacheManager.clearCache(null, promise)
    }

    /**
     * Cancels an in-progress download for a source.
     */
    @ReactMethod
    fun cancelCaching(uri: String, promise: Promise) {
        try {
            cacheManager.cancelCaching(uri)
            // The promise resolves with null as soon as cancelCaching returns without throwing.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("CANCEL_ERROR", "Failed to cancel caching: ${e.message}", e)
        }
    }

    /**
     * Lists all completed cached downloads with their URIs and license status.
     * Returns an array of objects: [{ uri: string, hasPersistentLicense: boolean }]
     */
    @ReactMethod
    fun listCachedSources(promise: Promise) {
        try {
            val downloads = cacheManager.listCachedSources()
            val array = Arguments.createArray()
            for (d in downloads) {
                val map = Arguments.createMap()
                // These casts expect a String under "uri" and a Boolean under
                // "hasPersistentLicense". A missing or mistyped entry throws, which rejects the
                // whole call with LIST_ERROR instead of returning a partial array.
                map.putString("uri", d["uri"] as String)
                map.putBoolean("hasPersistentLicense", d["hasPersistentLicense"] as Boolean)
                array.pushMap(map)
            }
            promise.resolve(array)
        } catch (e: Exception) {
            promise.reject("LIST_ERROR", "Failed to list cached sources: ${e.message}", e)
        }
    }

    /**
     * Checks if a source is already cached.
     */
    @ReactMethod
    fun isSourceCached(uri: String, promise: Promise) {
        // Exceptions from isSourceCached are not caught here.
        promise.resolve(cacheManager.isSourceCached(uri))
    }

    // Intentionally empty
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * This is a no-op, like addListener; emitProgress sends events whether or not any listener is
     * registered.
     */
    @ReactMethod
    fun removeListeners(count: Int) {}
}
