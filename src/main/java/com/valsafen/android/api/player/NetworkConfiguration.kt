package com.valsafen.android.api.player

/**
 * NetworkConfiguration defines the various network settings that are applied to the player. It allows customization
 * of retry strategies, back-off mechanisms and the HTTP engine used.
 */
class NetworkConfiguration private constructor(
    /**
     * Indicates the maximum number of times the player will retry loading the resource (playlist, media segment, etc.).
     * Use 0 to disable retrying completely. Default is Integer.MAX_VALUE.
     */
    val maxRetries: Int = defaultMaxRetries,

    /**
     * Indicates the minimum back-off time (in milliseconds) that is applied to the player before it tries to load a media segment again.
     */
    val minimumBackOff: Long = defaultMinimumBackOff,

    /**
     * Indicates the maximum back-off time (in milliseconds) that is applied to the player before it tries to load a media segment again.
     */
    val maximumBackOff: Long = defaultMaximumBackOff,

    /**
     * Indicates whether the player uses the native HTTP engine to fetch remote resources.
     */
    val useHttpEngine: Boolean = true

) {

    /**
     * Builds a copy of this NetworkConfiguration, using this configuration as the default configuration. This can be used to make small modifications
     * to a configuration, without needing to respecify the whole configuration.
     */
    fun buildUpon(): Builder {
        // Copies all four fields into a new builder. The new builder starts from this
        // configuration's values, not from the file-level defaults, so changing one setter leaves
        // the other three as they were.
        return Builder()
            .maxRetries(maxRetries)
            .minimumBackOff(minimumBackOff)
            .maximumBackOff(maximumBackOff)
            .useHttpEngine(useHttpEngine)
    }

    /**
     * Builder to create instances of [NetworkConfiguration].
     */
    class Builder {

        /**
         * These defaults must match the constructor's parameter defaults. Otherwise a
         * configuration from the builder would differ from one created by calling the constructor
         * directly.
         */
        private var maxRetries: Int = defaultMaxRetries
        private var minimumBackOff: Long = defaultMinimumBackOff
        private var maximumBackOff: Long = defaultMaximumBackOff
        private var useHttpEngine: Boolean = true

        /**
         * Sets the maximum number of times the player will retry loading the resource (playlist, media segment, etc.).
         * Use 0 to disable retrying completely. Default is Integer.MAX_VALUE.
         */
        fun maxRetries(maxRetries: Int): Builder {
            this.maxRetries = maxRetries
            return this
        }

        /**
         * Sets the maximum back-off time (in milliseconds) that is applied to the player before it tries to load a media segment again.
         */
        fun maximumBackOff(maximumBackOff: Long): Builder {
            this.maximumBackOff = maximumBackOff
            return this
        }

        /**
         * Sets the minimum back-off time (in milliseconds) that is applied to the player before it tries to load a media segment again.
         */
        fun minimumBackOff(minimumBackOff: Long): Builder {
            this.minimumBackOff = minimumBackOff
            return this
        }

        /**
         * Set this flag to true to use the native HTTP engine to fetch remote resources.
         * Defaults to true.
         */
        fun useHttpEngine(useHttpEngine: Boolean): Builder {
            this.useHttpEngine = useHttpEngine
            return this
        }

        /**
         * Builds the NetworkConfiguration object.
         */
        fun build(): NetworkConfiguration {
            // The values are passed through without any range check. A negative maxRetries or a
            // negative back-off reaches the player unchanged.
            return NetworkConfiguration(
                maxRetries = maxRetries,
                minimumBackOff = minimumBackOff,
                maximumBackOff = maximumBackOff,
                useHttpEngine = useHttpEngine
            )
        }
    }
}

/**
 * Retrying is unlimited by default. A value of 0 disables retries completely, so the player gives
 * up after the first failed load.
 */
private const val defaultMaxRetries = Int.MAX_VALUE
private const val defaultMaximumBackOff = 30_000L
/**
 * Back-off starts at 200 ms and is capped at 30 000 ms. Neither the builder nor the constructor
 * checks that the minimum stays below the maximum.
 */
private const val defaultMinimumBackOff = 200L
