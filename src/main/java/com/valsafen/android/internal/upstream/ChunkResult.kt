/*
 * Per-chunk result from the MP4 chunk detector: whether an mdat box began.
 */
package com.valsafen.android.internal.upstream

data class ChunkResult(val didStartNewMdat: Boolean)
