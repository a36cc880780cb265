/*
 * Describes a pluggable maker of source cachers: it says whether it can cache a source with given
 * parameters, builds a cacher from a context and network manager, and names its player type.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerType

internal interface SourceCacherFactory {

    fun canCacheSource(source: SourceDescription, parameters: CachingParameters): Boolean

    fun createSourceCacher(context: Context, network: NetworkManager): SourceCacher

    val contentPlayerType: ContentPlayerType
}
