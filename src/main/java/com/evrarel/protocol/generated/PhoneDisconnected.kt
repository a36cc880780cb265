package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event: the paired phone disconnected.
 */
@Serializable
@SerialName("phone.disconnected")
public data class PhoneDisconnected(
    @SerialName("correlation_id")
    public val correlationId: String? = null,
    @SerialName("pair_id")
    public val pairId: String,
) : RelayMessage()
