/*
 * User identity where only id is required; email and display name may be null.
 */
package com.evrarel.config

data class TXUser(
    val id: String,
    val email: String? = null,
    val displayName: String? = null,
)
