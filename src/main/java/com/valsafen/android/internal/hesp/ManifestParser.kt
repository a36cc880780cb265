/*
 * Decodes the whole stream as one string, then sets the transient back-references from the top
 * down. The parent and track fields are lateinit, and only this pass fills them.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.InputStream
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets the manifest carry fields these classes don't declare without failing the
 * decode.
 */
private val MANIFEST_JSON = Json { ignoreUnknownKeys = true }

/**
 * Reads the JSON HESP manifest and links it up: the manifest learns its URL, each presentation its
 * manifest, each track its presentation and each quality its track.
 */
class ManifestParser : ParsingLoadable.Parser<HespManifest> {
    override fun parse(uri: Uri, inputStream: InputStream): HespManifest {
        val manifest = MANIFEST_JSON.decodeFromString<HespManifest>(inputStream.readBytes().decodeToString())
        manifest.manifestUrl = uri
        for (presentation in manifest.presentations) {
            presentation.parent = manifest
            for (track in presentation.audio + presentation.video) {
                track.parent = presentation
                track.qualities.forEach { it.track = track }
            }
        }
        return manifest
    }
}
