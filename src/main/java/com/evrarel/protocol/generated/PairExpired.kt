/*
 * Relay message reporting that a pair expired, with a reason string.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if pair_id or reason is missing, while correlation_id defaults to null.
 */
@SerialName("pair.expired")
@Serializable
data class PairExpired(
    @SerialName("correlation_id")
    val correlationId: String? = null,
    @SerialName("pair_id")
    val pairId: String,
    val reason: String,
) : RelayMessage()
