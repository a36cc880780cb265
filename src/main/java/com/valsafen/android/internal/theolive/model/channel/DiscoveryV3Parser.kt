/*
 * Turns a V3 discovery JSON response into a DistributionInternal, or returns null when the text
 * can't be decoded. The raw string is decoded into DiscoveryV3Response, with
 * EndpointSourceSerializer building each src. mapDiscovery then copies every endpoint into the
 * public Endpoint model and places its source in the one field chosen by srcType. Fields the V3
 * response doesn't carry are set to null: maxBitrate, dvrWindowSeconds, parameters and
 * per-endpoint targetLatency.
 */
package com.valsafen.android.internal.theolive.model.channel

import com.valsafen.android.api.theolive.ContentProtectionConfiguration
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.api.theolive.EndpointMillicastSource
import com.valsafen.android.api.theolive.FairPlayConfiguration
import com.valsafen.android.api.theolive.KeySystemConfiguration
import com.valsafen.android.api.theolive.PlayoutDelay
import com.valsafen.android.api.theolive.WebRTCOptions

import kotlinx.serialization.json.Json

/**
 * Keys the response model doesn't declare are skipped rather than failing the decode, so extra
 * fields in a response don't make parsing return null.
 */
private val JSON_PARSER = Json {
    ignoreUnknownKeys = true
}

internal fun tryParseDiscoveryResponseV3(rawResponse: String): DistributionInternal? {
    return try {
        // kotlinx.serialization's SerializationException extends IllegalArgumentException. The
        // catch below therefore covers malformed JSON, missing required fields and the require
        // checks in EndpointSourceSerializer alike, and each of them ends in null.
        JSON_PARSER.decodeFromString<DiscoveryV3Response>(rawResponse).mapDiscovery()
    } catch (e: IllegalArgumentException) {
        null
    }
}

private fun DiscoveryV3Response.mapDiscovery(): DistributionInternal {
    // A source field is set only when the src shape and srcType both match. A plain-string src "u"
    // with srcType HLS gives hlsSrc = "u" and leaves hespSrc, hlsMpegTsSrc and daiAssetKey null. A
    // HESP srcType paired with a millicast object leaves every source field null. The url is the
    // first endpoint's plain-string src whatever its srcType, and it is null when that src is a
    // millicast object or there are no endpoints. A missing cmcd gives an empty list.
    return DistributionInternal(
        id = this.id,
        externalId = this.externalId,
        name = this.name,
        targetLatency = this.targetLatency,
        cmcdEventModeEndpoints = this.cmcd?.endpoints ?: emptyList(),
        endpoints = this.endpoints.map { endpoint: DiscoveryV3Response.Endpoint ->
            Endpoint(
                hespSrc = (endpoint.src as? DiscoveryV3Response.EndpointSource.Simple)
                    .takeIf { endpoint.srcType == DiscoveryV3Response.EndpointSourceType.HESP }?.value,
                millicastSrc = (endpoint.src as? DiscoveryV3Response.EndpointSource.Millicast)
                    .takeIf { endpoint.srcType == DiscoveryV3Response.EndpointSourceType.MILLICAST }?.run {
                        EndpointMillicastSource(
                            name = name,
                            accountId = accountId,
                            subscriberToken = subscriberToken,
                            directorUrl = directorUrl,
                            webrtc = webrtc?.let {
                                WebRTCOptions(
                                    playoutDelayMs = it.playoutDelayMs?.let { playoutDelay ->
                                        PlayoutDelay(
                                            minimum = playoutDelay.minimum,
                                            maximum = playoutDelay.maximum
                                        )
                                    }
                                )
                            }
                        )
                    },
                hlsSrc = (endpoint.src as? DiscoveryV3Response.EndpointSource.Simple)
                    .takeIf { endpoint.srcType == DiscoveryV3Response.EndpointSourceType.HLS }?.value,
                hlsMpegTsSrc = (endpoint.src as? DiscoveryV3Response.EndpointSource.Simple)
                    .takeIf { endpoint.srcType == DiscoveryV3Response.EndpointSourceType.HLS_MPEG_TS }?.value,
                adSrc = endpoint.adSrc,
                daiAssetKey = (endpoint.src as? DiscoveryV3Response.EndpointSource.Simple)
                    .takeIf { endpoint.srcType == DiscoveryV3Response.EndpointSourceType.DAI }?.value,
                cdn = endpoint.cdn,
                weight = endpoint.weight,
                priority = endpoint.priority,
                contentProtection = endpoint.contentProtection?.let {
                    // Widevine and PlayReady keep only their license URL, while FairPlay also
                    // keeps a certificate URL; any key system absent from the response stays null.
                    ContentProtectionConfiguration(
                        integration = it.integration,
                        widevine = it.widevine?.let { w ->
                            KeySystemConfiguration(licenseUrl = w.licenseUrl)
                        },
                        playready = it.playready?.let { w ->
                            KeySystemConfiguration(licenseUrl = w.licenseUrl)
                        },
                        fairplay = it.fairplay?.let { w ->
                            FairPlayConfiguration(
                                licenseUrl = w.licenseUrl,
                                certificateUrl = w.certificateUrl
                            )
                        }
                    )
                },
                provider = endpoint.provider,
                targetLatency = null,
            )
        },
        maxBitrate = null,
        dvrWindowSeconds = null,
        parameters = null,
        url = (this.endpoints.firstOrNull()?.src as? DiscoveryV3Response.EndpointSource.Simple)?.value,
    )
}
