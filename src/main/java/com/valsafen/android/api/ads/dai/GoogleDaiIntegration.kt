package com.valsafen.android.api.ads.dai

import com.google.ads.interactivemedia.v3.api.CuePoint
import com.valsafen.android.api.Integration

/**
 * The Google DAI integration of a player, handed in by the integrator.
 */
interface GoogleDaiIntegration : Integration {
    /** The ad breaks of the stream. */
    val cuePoints: List<CuePoint>
}
