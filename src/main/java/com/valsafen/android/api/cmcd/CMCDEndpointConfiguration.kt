package com.valsafen.android.api.cmcd

/**
 * An endpoint configuration for sending CMCD events to a CMCD service using the CTA-5004-A event reporting specification
 */
data class CMCDEndpointConfiguration(
    /**
     * Url that the ValsaFen will send the CMCD event reports to
     * Should only contain the base of the url.
     * For example [http://domain.example/endpoint]
     */
    val url: String
)
