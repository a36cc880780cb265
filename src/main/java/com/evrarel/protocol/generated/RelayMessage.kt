package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Relay message envelope; the concrete subtype is selected by the "type" field.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class RelayMessage
