/*
 * Returns the first factory, in list order, whose canCacheSource accepts the source and
 * parameters; with the default empty list it always returns null.
 */
package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription

/**
 * The cacher factories other than media3's, asked in order whether they take a source; a task
 * falls back to media3 when none does.
 */
internal class SourceCacherRegistry(private val factories: List<SourceCacherFactory> = emptyList()) {
    fun getFactory(source: SourceDescription, parameters: CachingParameters): SourceCacherFactory? =
        factories.firstOrNull { it.canCacheSource(source, parameters) }
}
