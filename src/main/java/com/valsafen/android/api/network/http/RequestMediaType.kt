/*
 * Media kinds a request may fetch, with UNKNOWN as the catch-all.
 */
package com.valsafen.android.api.network.http

/**
 * The kind of media a request fetches.
 */
enum class RequestMediaType {
    UNKNOWN,
    AUDIO,
    VIDEO,
    TEXT,
    IMAGE,
}
