package com.valsafen.android.api.ads

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.util.HandlerNotImplementedException

/**
 * Default implementations for a server-side ad integration.
 * [setSource] passes the source through unchanged; the other operations throw unless overridden.
 */
interface ServerSideAdIntegrationHandler {

    /**
     * Returning the input unchanged means an integration that ignores sources needs no override.
     */
    suspend fun setSource(source: SourceDescription): SourceDescription = source
    /**
     * Each of these defaults throws, so an integration that supports skipping, destroying or
     * resetting must override the matching method.
     */
    fun skipAd(ad: Ad) {
        throw HandlerNotImplementedException()
    }
    suspend fun destroy() {
        throw HandlerNotImplementedException()
    }
    suspend fun resetSource() {
        throw HandlerNotImplementedException()
    }
}
