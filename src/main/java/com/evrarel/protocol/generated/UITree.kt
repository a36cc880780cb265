/*
 * Serializable snapshot of a UI tree; truncated defaults to null, so input may omit it.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class UITree(
    val capturedAt: String,
    val rendererHint: RendererHint,
    val root: Root,
    val truncated: Boolean? = null
)
