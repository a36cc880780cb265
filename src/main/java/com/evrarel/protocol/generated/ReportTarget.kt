package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/** A reported node: its index path from the root of the named tree. */
@Serializable
data class ReportTarget(
    val path: List<Long>,
    val tree: Tree,
)
