/*
 * A serializable tree of components, where each node holds nested nodes of the same type plus its
 * bounds and properties.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/**
 * When decoding, only the null-defaulted fields may be missing from the input, and an empty
 * children list ends a branch.
 */
@Serializable
data class Root(
    val children: List<Root>,
    val componentName: String? = null,
    val componentType: String,
    val identifiers: Map<String, String>,
    val nodeKind: NodeKind? = null,
    val rect: Rect,
    val safeProps: Map<String, SafeProp>,
    val sensitive: Boolean? = null,
)
