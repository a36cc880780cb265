/*
 * Holds the starting ABR strategy and optional metadata; the constructor and the Builder share the
 * same defaults, BANDWIDTH and no metadata.
 */
package com.valsafen.android.api.abr

/**
 * The initial ABR strategy, with the bitrate that BANDWIDTH starts from.
 */
class AbrStrategyConfiguration(
    val type: AbrStrategyType = AbrStrategyType.BANDWIDTH,
    val metadata: Metadata? = null,
) {
    class Metadata(val bitrate: Double?)

    class Builder {
        private var type: AbrStrategyType = AbrStrategyType.BANDWIDTH
        private var metadata: Metadata? = null

        fun type(type: AbrStrategyType) = apply { this.type = type }
        fun metadata(metadata: Metadata?) = apply { this.metadata = metadata }
        /**
         * Each build creates a new configuration from the current fields.
         */
        fun build() = AbrStrategyConfiguration(type, metadata)
    }
}
