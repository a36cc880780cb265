package com.valsafen.android.internal.player

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.theolive.utils.sourceEquals

internal class EndpointSelector(private val healthChecker: EndpointHealthChecker) {

    /**
     * Returns the distinct priority values of all endpoints except those matching the current
     * source, in ascending order. For example, priorities 2, 1, 2, 3 give 1, 2, 3.
     */
    fun getEndpointsByPriority(distribution: ChannelDistribution, currentSource: TypedSource?): List<Int> {
        val endpoints = distribution.endpoints.toMutableList()

        if (currentSource != null) {
            endpoints.removeAll { it.sourceEquals(currentSource) }
        }

        // Lower values come first, so the selector tries priority 1 before priority 2.
        return endpoints.map { it.priority }.distinct().sorted()
    }

    /**
     * Selects a live streaming endpoint based on health checks and priorities.
     *
     * @param distribution The distribution containing available endpoints
     * @param currentSource The current streaming source, if any
     * @param currentEndpoint The current endpoint being used, if any
     * @param sourceType Optional source type filter. If provided, only endpoints matching this type will be considered.
     */
    suspend fun selectLiveEndpoint(
        distribution: ChannelDistribution,
        currentSource: TypedSource?,
        currentEndpoint: Endpoint?,
        sourceType: SourceType? = null
    ): EndpointResult {
        return try {
            var hadSecurityIssue = false

            val endpoints = getEndpointsByPriority(distribution, currentSource)

            for (priority in endpoints) {
                // This reads the full endpoint list again, so an endpoint equal to the current
                // source can still be picked here if another endpoint shares its priority.
                val priorityEndpoints = distribution.endpoints.filter {
                    it.priority == priority && when (sourceType) {
                        // If no source type is specified, accept all endpoints
                        null -> true
                        SourceType.HLS -> it.hlsSrc != null || it.hlsMpegTsSrc != null
                        SourceType.MILLICAST -> it.millicastSrc != null
                        SourceType.HESP -> it.hespSrc != null
                        else -> true
                    }
                }.toMutableList()

                while (priorityEndpoints.isNotEmpty()) {
                    // The current endpoint is only avoided while others remain. Once it is the
                    // last one left, it gets checked again.
                    val selected = selectWeightedRandom(priorityEndpoints, currentEndpoint)
                    val status = healthChecker.checkEndpointHealth(selected)

                    when (status) {
                        EndpointStatus.ONLINE -> return EndpointResult.SuccessResult(selected)
                        EndpointStatus.INVALID_SECURITY -> {
                            // The loop keeps trying other endpoints. A security failure only
                            // decides the result if no endpoint comes back online.
                            hadSecurityIssue = true
                        }
                        EndpointStatus.OFFLINE -> { /* Continue to next endpoint */ }
                    }

                    // Each check removes one endpoint, so the loop ends after at most one health
                    // check per endpoint at this priority.
                    priorityEndpoints.remove(selected)
                }
            }

            // No healthy endpoints found
            if (hadSecurityIssue) {
                EndpointResult.InvalidSecurityResult(
                    ValsaFenException(
                        ErrorCode.MEDIA_LOAD_ERROR,
                        "Trying to play a token protected stream without the correct token configured."
                    )
                )
            } else {
                // Returned when every candidate was offline, or when no endpoint passed the
                // priority and source type filters.
                EndpointResult.AllOfflineResult(distribution)
            }

        } catch (e: Exception) {
            // Any exception from filtering or a health check ends the search with an error result
            // instead of trying the remaining endpoints.
            EndpointResult.ErrorResult(e)
        }
    }

    /**
     * Throws if endpoints is empty. Endpoints with weight 0 are never chosen unless every weight
     * is 0.
     */
    fun selectWeightedRandom(endpoints: List<Endpoint>, currentEndpoint: Endpoint?): Endpoint {
        // Filter out the current endpoint
        val availableEndpoints = endpoints.filter { it != currentEndpoint }

        if (availableEndpoints.isEmpty()) {
            // If all endpoints are filtered out, just return the first one
            return endpoints.first()
        }

        // Calculate total weight
        val totalWeight = availableEndpoints.sumOf { it.weight }

        if (totalWeight == 0) {
            // If all weights are 0, select randomly with equal probability
            return availableEndpoints.random()
        }

        // Select a random point in the total weight range
        val randomPoint = Math.random() * totalWeight

        // Find the endpoint that corresponds to this point
        var cumulativeWeight = 0
        for (endpoint in availableEndpoints) {
            cumulativeWeight += endpoint.weight
            // The random point lies in [0, totalWeight), so a matching endpoint is normally found.
            // For example, weights 1 and 3 give a 25% chance to the first (point ≤ 1) and 75% to
            // the second.
            if (randomPoint <= cumulativeWeight) {
                return endpoint
            }
        }

        // Fallback: return last endpoint
        return availableEndpoints.last()
    }
}
