package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

/**
 * Size/count metadata for the UI tree.
 */
@Serializable
public data class ReportAssembledTree(
    val gzippedSize: Long,
    val nodeCount: Long,
    val rawSize: Long,
)
