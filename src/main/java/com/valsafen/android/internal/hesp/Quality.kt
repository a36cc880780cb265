/*
 * Builds a quality's request URLs through the back-references that ManifestParser sets: from
 * quality to track, track to presentation and presentation to manifest.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import java.net.URI
import kotlin.time.Duration

/**
 * One quality of a [Track]. Its request URLs are the track's patterns with `{trackId}` replaced by
 * the quality id, `{initId}` by the start time in whole milliseconds (initialization) and
 * `{segmentId}` by the continuation index, resolved against the track's, the presentation's and
 * the manifest's base URLs in turn.
 */
interface Quality {
    val id: String
    val codecs: String
    val bandwidth: Int
    var track: Track

    fun initializationUrl(startTime: Duration): Uri =
        resolve(track.initializationPattern.replace("{initId}", startTime.inWholeMilliseconds.toString()))

    fun continuationUrl(index: Long): Uri =
        resolve(track.continuationPattern.replace("{segmentId}", index.toString()))

    private fun resolve(pattern: String): Uri {
        val presentation = track.parent
        val manifest = presentation.parent
        // Folded from the manifest URL: a manifest at /a/m.json with presentation base p/ and
        // track base v/ gives /a/p/v/; null bases are skipped.
        val base = listOfNotNull(manifest.contentBaseUrl, presentation.baseUrl, track.baseUrl)
            .fold(URI(manifest.manifestUrl.toString())) { url, next -> url.resolve(next) }
        return Uri.parse(base.resolve(pattern.replace("{trackId}", id)).toString())
    }
}
