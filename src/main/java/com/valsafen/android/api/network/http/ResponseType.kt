/*
 * Expected response body kinds; UNKNOWN is the only value declared.
 */
package com.valsafen.android.api.network.http

/**
 * The kind of body the caller expects back.
 */
enum class ResponseType {
    UNKNOWN,
}
