package com.valsafen.android.api.abr

/**
 * The initial ABR strategy, with the bitrate that BANDWIDTH starts from.
 */
class AbrStrategyConfiguration(
    val type: AbrStrategyType = AbrStrategyType.BANDWIDTH,
    val metadata: Metadata? = null,
) {
    class Metadata(val bitrate: Double?)
}
