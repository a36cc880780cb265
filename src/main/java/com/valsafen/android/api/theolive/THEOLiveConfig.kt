package com.valsafen.android.api.theolive

import com.valsafen.android.internal.theolive.model.THEOLiveConfigModel

/**
 * Represents the configuration for THEO Live instances.
 *
 * Instances of [THEOLiveConfig] can be created using the [Builder].
 *
 * To create a configuration object, call the [Builder] constructor and chain methods to set the desired parameters.
 * Finally, call the [Builder.build] method to generate the configuration instance.
 */
@Suppress("DEPRECATION")
interface THEOLiveConfig {

    /**
     * Kept for compatibility; the CMCD external session ID takes its place.
     */
    @Deprecated("Use ValsaFenConfig.cmcd.externalSessionId instead")
    val externalSessionId: String?

    val analyticsDisabled: Boolean

    /**
     * Null when no discovery URL was set on the Builder.
     */
    val discoveryUrl: String?

    /**
     * Builder class for creating instances of [THEOLiveConfig].
     * @constructor Creates a new [Builder] instance with optional initial values.
     */
    class Builder(
            private var externalSessionId: String? = null,
            private var analyticsDisabled: Boolean = false,
            private var discoveryUrl: String? = null,
    ) {

        /**
         * Sets the external session ID.
         *
         * @param sessionId The external session ID.
         * @return This instance of [Builder] to allow method chaining.
         */
        fun externalSessionId(sessionId: String): Builder = apply {
            // Each call overwrites the previous value; the last call before build wins.
            this.externalSessionId = sessionId
        }

        /**
         * Sets the discovery URL.
         *
         * @param url The discovery URL.
         * @return This instance of [Builder] to allow method chaining.
         */
        fun discoveryUrl(url: String): Builder = apply {
            // Overwrites any discovery URL given to the constructor.
            this.discoveryUrl = url
        }

        /**
         * Builds the [THEOLiveConfig] instance with the configured values.
         *
         * @return The constructed [THEOLiveConfig] instance.
         */
        fun build(): THEOLiveConfigModel = THEOLiveConfigModel(externalSessionId, analyticsDisabled, discoveryUrl)
    }
}
