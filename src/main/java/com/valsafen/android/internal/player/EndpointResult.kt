package com.valsafen.android.internal.player

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution

/**
 * Represents all possible outcomes after attempting a retrieval of a <b>valid</b> endpoint for a particular channel.
 */
internal sealed class EndpointResult {
    /**
     * Represents the outcome in which an online endpoint was found.
     */
    data class SuccessResult(val endpoint: Endpoint) : EndpointResult()

    /**
     * Represents the outcome in which *all* endpoints are offline.
     * @property distribution The [ChannelDistribution] containing all offline endpoints.
     */
    data class AllOfflineResult(val distribution: ChannelDistribution) : EndpointResult()

    /**
     * Represents the outcome in which security params have been deemed invalid.
     * @property exception The ValsaFen exception indicating invalid security params.
     */
    data class InvalidSecurityResult(val exception: ValsaFenException) : EndpointResult()

    /**
     * Represents the outcome in which an error took place.
     * @property exception The exception that occurred.
     */
    data class ErrorResult(val exception: Exception) : EndpointResult()
}
