package com.valsafen.android.api.source.hesp

/**
 * Playback configuration for HESP sources.
 */
data class HespPlaybackConfiguration(val customConfiguration: Map<String, Any?>? = null) {

    /**
     * Builder for [HespPlaybackConfiguration].
     */
    class Builder {

        /**
         * Later calls with the same key replace the earlier value, so the last value set for a key
         * wins.
         */
        private val customConfiguration = HashMap<String, Any?>()

        /**
         * Sets a custom playback configuration property
         *
         * @param key the key of the property.
         * @param value the value of the property.
         *
         * @return this [Builder] instance.
         */
        fun addCustomConfigurationProperty(key: String, value: Any?): Builder {
            customConfiguration[key] = value
            return this
        }

        /**
         * The built configuration always holds a map, empty when no property was added, and never
         * null.
         */
        fun build() = HespPlaybackConfiguration(customConfiguration)
    }
}
