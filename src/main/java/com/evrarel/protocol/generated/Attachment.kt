/*
 * Serializable record of one attachment's metadata, with no behavior of its own.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/**
 * Width and height default to null, so decoded input may omit them.
 */
@Serializable
data class Attachment(
    val byteLength: Double,
    val contentType: String,
    val height: Double? = null,
    val kind: Kind,
    val partName: String,
    val sha256: String,
    val width: Double? = null,
)
