package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bonded pair payload.
 */
@Serializable
@SerialName("pair.bonded")
public data class PairBonded(
    @SerialName("correlation_id")
    public val correlationId: String? = null,
    @SerialName("device_token")
    public val deviceToken: String? = null,
    @SerialName("device_token_expires_at")
    public val deviceTokenExpiresAt: String? = null,
    @SerialName("pair_id")
    public val pairId: String,
) : RelayMessage()
