/*
 * Relay message reporting a newly created pair, carrying its id and token.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When correlation_id is missing from input, decoding gives null, but pair_id and pair_token must
 * be present.
 */
@SerialName("pair.created")
@Serializable
data class PairCreated(
    @SerialName("correlation_id")
    val correlationId: String? = null,
    @SerialName("pair_id")
    val pairId: String,
    @SerialName("pair_token")
    val pairToken: String,
) : RelayMessage()
