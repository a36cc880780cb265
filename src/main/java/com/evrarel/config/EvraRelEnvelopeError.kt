/*
 * Size failure that keeps the envelope's byte count and its limit.
 */
package com.evrarel.config

sealed class EvraRelEnvelopeError(message: String) : Exception(message) {
    data class PayloadTooLarge(val bytes: Int, val limit: Int) :
        EvraRelEnvelopeError("envelope $bytes bytes exceeds 25 MB cap (PIPE-03)")
}
