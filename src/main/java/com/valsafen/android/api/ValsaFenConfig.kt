package com.valsafen.android.api

import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.theolive.THEOLiveConfig

/**
 * The configuration a player is created with.
 */
interface ValsaFenConfig {
    /** Whether subtitles fall back to the system caption style for what the player's style leaves unset. */
    val useSystemCaptionStyle: Boolean

    /** Whether the DRM of every source may use several sessions, as with key rotation. */
    val isMultiSession: Boolean

    /** The retry and timeout settings of the player's requests; null for the defaults. */
    val network: NetworkConfiguration?

    /** Whether video plays in tunneled mode where the device supports it. */
    val isTunnelingEnabled: Boolean

    /** Whether the EXT-X-DATERANGE tags of HLS streams become cues. */
    val hlsDateRange: Boolean

    /** The live-channel settings; null for the defaults. */
    val theoLive: THEOLiveConfig? get() = null
}
