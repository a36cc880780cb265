package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/** Client application identity. */
@Serializable
data class App(
    /** Optional build identifier. */
    val build: String? = null,
    /** Application name. */
    val name: String,
    /** Application version. */
    val version: String,
)
