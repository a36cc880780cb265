/*
 * Serializable record keyed by property names; truncated may be absent and then decodes to null.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
public data class ReactTree(
    public val capturedAt: String,
    public val rendererHint: RendererHint,
    public val root: Root,
    public val truncated: Boolean? = null,
)
