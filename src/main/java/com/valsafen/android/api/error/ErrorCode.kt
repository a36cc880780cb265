/*
 * Sorts player errors by area: ads, caching, content protection, licensing, media loading, network
 * and source validity.
 */
package com.valsafen.android.api.error

/**
 * The kind of a [ValsaFenException].
 */
enum class ErrorCode {
    AD_ERROR,
    CACHE_CONTENT_PROTECTION_ERROR,
    CACHE_SOURCE_ERROR,
    CONTENT_PROTECTION_ERROR,
    LICENSE_ERROR,
    LICENSE_EXPIRED,
    LICENSE_INVALID_FEATURE,
    LICENSE_INVALID_SOURCE,
    MEDIA_LOAD_ERROR,
    NETWORK_ERROR,
    SOURCE_INVALID,
}
