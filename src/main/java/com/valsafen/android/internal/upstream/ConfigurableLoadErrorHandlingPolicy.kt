package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.player.media3.MediaPlayerImpl

/**
 * A [LoadErrorHandlingPolicy] implementation that uses [NetworkConfiguration] to determine
 * minimum retry count for different data types.
 *
 * Retry delays grow exponentially between the configured minimum and maximum back-off. Text track
 * loads that have used up their retries are reported to the player and not retried.
 */
internal class ConfigurableLoadErrorHandlingPolicy(
    private val player: MediaPlayerImpl? = null,
    networkConfiguration: NetworkConfiguration? = null
): DefaultLoadErrorHandlingPolicy() {
    private val maxRetries: Int? = networkConfiguration?.maxRetries
    /**
     * If a setting is absent, the NetworkConfiguration.Builder default is used.
     */
    private val minimumBackOff: Long = networkConfiguration?.minimumBackOff ?: NetworkConfigurationDefaults.defaultNetworkConfiguration.minimumBackOff
    private val maximumBackOff: Long = networkConfiguration?.maximumBackOff ?: NetworkConfigurationDefaults.defaultNetworkConfiguration.maximumBackOff

    /**
     * Media loads use the configured maxRetries, or the parent's count when unset. Manifests fall
     * back to 3 when maxRetries is unset or Int.MAX_VALUE. All other types always get 3.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = when (dataType) {
        C.DATA_TYPE_MEDIA,
        C.DATA_TYPE_MEDIA_INITIALIZATION,
        C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> maxRetries ?: super.getMinimumLoadableRetryCount(dataType)
        C.DATA_TYPE_MANIFEST -> (maxRetries?.takeIf { it != Int.MAX_VALUE } ?: NetworkConfigurationDefaults.DEFAULT_MIN_MANIFEST_RETRY_COUNT)
        else -> NetworkConfigurationDefaults.DEFAULT_MIN_MANIFEST_RETRY_COUNT
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val delay = super.getRetryDelayMsFor(loadErrorInfo)
        // When the parent policy refuses a retry, that decision stands.
        if (delay == C.TIME_UNSET) {
            return C.TIME_UNSET
        }
        val errorCount = loadErrorInfo.errorCount
        val mediaLoadData = loadErrorInfo.mediaLoadData
        // A text track that has used up its retries is reported to the player with its format and
        // is not retried again.
        if (mediaLoadData.trackType == C.TRACK_TYPE_TEXT) {
            val minimumLoadableRetryCount = getMinimumLoadableRetryCount(loadErrorInfo.mediaLoadData.dataType)
            if (errorCount >= minimumLoadableRetryCount) {
                mediaLoadData.trackFormat?.let {
                    player?.errorTextTrack(it)
                }
                return C.TIME_UNSET
            }
        }
        // we want to apply our own backoff function
        val exp = 1L shl (errorCount - 1);
        return (minimumBackOff * exp).coerceIn(minimumBackOff, maximumBackOff)
    }
}
