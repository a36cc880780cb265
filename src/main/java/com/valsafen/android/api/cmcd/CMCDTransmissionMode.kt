/*
 * Chooses where CMCD data goes in each request, or turns it off.
 */
package com.valsafen.android.api.cmcd

/**
 * How CMCD data is sent with each request.
 */
enum class CMCDTransmissionMode {
    DISABLED,
    HTTP_HEADER,
    QUERY_ARGUMENT,
}
