/*
 * Broad request kinds: UNKNOWN, manifest, segment and content protection.
 */
package com.valsafen.android.api.network.http

/**
 * What a request fetches.
 */
enum class RequestType {
    UNKNOWN,
    MANIFEST,
    SEGMENT,
    CONTENT_PROTECTION,
}
