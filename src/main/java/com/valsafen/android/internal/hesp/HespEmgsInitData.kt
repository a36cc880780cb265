/*
 * Serializable pair of an index and an offset, both required Long values.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class HespEmgsInitData(
    val index: Long,
    val offset: Long
)
