/*
 * Configures a live Google DAI stream by its asset key, fixing the stream type to LIVE and passing
 * the auth token and API key up.
 */
package com.valsafen.android.api.source.ssai.dai

import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.StreamType

class GoogleDaiLiveConfiguration @JvmOverloads constructor(
    val assetKey: String = "",
    authToken: String? = null,
    apiKey: String? = null,
) : GoogleDaiConfiguration(StreamType.LIVE, authToken, apiKey)
