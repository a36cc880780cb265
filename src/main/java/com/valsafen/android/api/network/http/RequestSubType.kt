/*
 * Subkinds of request: initialization segments, and license or certificate fetches for each DRM
 * system.
 */
package com.valsafen.android.api.network.http

/**
 * A finer kind of [RequestType].
 */
enum class RequestSubType {
    UNKNOWN,
    INITIALIZATION_SEGMENT,
    WIDEVINE_LICENSE,
    WIDEVINE_CERTIFICATE,
    PLAYREADY_LICENSE,
    CLEARKEY_LICENSE,
}
