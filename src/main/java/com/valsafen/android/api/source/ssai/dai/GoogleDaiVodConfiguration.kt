/*
 * Configures an on-demand Google DAI stream by content source and video IDs, fixing the stream
 * type to VOD and passing token and key up.
 */
package com.valsafen.android.api.source.ssai.dai

import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.StreamType

class GoogleDaiVodConfiguration @JvmOverloads constructor(
    val contentSourceID: String = "",
    val videoID: String = "",
    authToken: String? = null,
    apiKey: String? = null,
) : GoogleDaiConfiguration(StreamType.VOD, authToken, apiKey)
