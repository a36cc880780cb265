package com.valsafen.android.internal.cache.model

import java.io.Serializable

abstract class CacheRecord(
    // Opaque key with which to load record.
    val key: String
) : Serializable {
    /**
     * Fixed so serialized subclasses remain compatible with this base.
     */
    companion object {
        private const val serialVersionUID = 7529586141525903711L
    }
}
