/*
 * Holds a serializable caching task: its id, the source to cache, the caching parameters and the
 * progress reached.
 */
package com.valsafen.android.internal.cache.model

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.CachingProgress

// An intent to cache some media.
class CachingTaskRecord(
    key: String,
    val id: String,
    val sourceDescription: SourceDescription,
    val parameters: CachingParameters,
    val progress: CachingProgress
) : CacheRecord(
    key
) {
    companion object {
        /**
         * This value must stay fixed so stored records still deserialize; changing it makes older
         * records fail with InvalidClassException.
         */
        private const val serialVersionUID = 8397427865865237959L
    }
}
