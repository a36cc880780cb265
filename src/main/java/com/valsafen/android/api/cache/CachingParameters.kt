package com.valsafen.android.api.cache

import java.io.Serializable
import java.util.Date

/**
 * What to cache of a source and until when: [amount] is a percentage ("50%") or seconds, and
 * [bandwidth] caps the bitrate of the qualities chosen (Long.MAX_VALUE for no cap).
 */
data class CachingParameters @JvmOverloads constructor(
    val expirationDate: Date = Date(Long.MAX_VALUE),
    val bandwidth: Long = Long.MAX_VALUE,
    val amount: String = "100%",
    val preferredTrackSelection: CachingPreferredTrackSelection = CachingPreferredTrackSelection(),
    val storageType: CacheStorageType = CacheStorageType.MEDIA3,
) : Serializable

/**
 * The languages of the audio and text tracks to cache.
 */
class CachingPreferredTrackSelection @JvmOverloads constructor(
    val audioTrackSelection: Array<String> = emptyArray(),
    val textTrackSelection: Array<String> = emptyArray(),
) : Serializable
