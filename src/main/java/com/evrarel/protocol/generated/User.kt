/*
 * Serializable user record whose three fields all default to null, so any may be absent.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val displayName: String? = null,
    val email: String? = null,
    val id: String? = null
)
