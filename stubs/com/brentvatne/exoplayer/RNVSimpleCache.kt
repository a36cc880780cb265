// Stand-in for react-native-video's RNVSimpleCache (npm only): the playback cache that its player
// makes when a source sets a cache size. That player isn't part of this app, so there is none.
package com.brentvatne.exoplayer

import androidx.media3.datasource.cache.SimpleCache

object RNVSimpleCache {
    fun getSimpleCache(): SimpleCache? = null
}
