package com.valsafen.android.internal.upstream

import com.valsafen.android.api.player.NetworkConfiguration

import kotlin.LazyThreadSafetyMode

/**
 * Utility object providing default values and configurations for network settings.
 */
internal object NetworkConfigurationDefaults {

    /**
     * Used for manifests without a usable maxRetries and for all non-media data types.
     */
    const val DEFAULT_MIN_MANIFEST_RETRY_COUNT = 3

    /**
     * Creates a default [NetworkConfiguration] instance with the following settings:
     * - maxRetries: Maximum number of retry attempts (default)
     * - minimumBackOff: Minimum backoff duration (default)
     * - maximumBackOff: Maximum backoff duration (default)
     *
     * This configuration is used when specific network settings are not provided.
     *
     * @return A new [NetworkConfiguration] instance with default values
     */
    fun createDefaultNetworkConfiguration(): NetworkConfiguration {
        return NetworkConfiguration.Builder().build()
    }

    /**
     * Lazily initialized default [NetworkConfiguration].
     *
     * This cached instance is used as a fallback when no custom network configuration is provided.
     * It's initialized using [createDefaultNetworkConfiguration].
     */
    internal val defaultNetworkConfiguration: NetworkConfiguration by lazy(LazyThreadSafetyMode.NONE) {
        // This runs once on first access, and LazyThreadSafetyMode.NONE adds no locking around it.
        createDefaultNetworkConfiguration()
    }
}
