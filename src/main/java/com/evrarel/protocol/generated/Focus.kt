/*
 * Serializable record of a component path, numeric path, source and optional null-defaulted
 * cursor.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
public data class Focus(
    val componentPath: String,
    val cursor: Cursor? = null,
    val path: List<Double>,
    val source: Source
)
