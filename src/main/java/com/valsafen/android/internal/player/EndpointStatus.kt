package com.valsafen.android.internal.player

/**
 * Represents the health status of an endpoint.
 */
enum class EndpointStatus {
    /** Endpoint is online. */
    ONLINE,

    /** Endpoint is offline. */
    OFFLINE,

    /** Endpoint refused access because of its security settings. */
    INVALID_SECURITY
}
