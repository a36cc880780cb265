/*
 * Extends the Media3 DASH manifest parser by changing some values just before they reach the base
 * class builders. For live manifests that give no suggested presentation delay, it derives one
 * from the minimum buffer time. It also removes repeated entries from CEA-608 and CEA-708 caption
 * accessibility descriptors, on both adaptation sets and formats. All other arguments pass to the
 * superclass unchanged.
 */
package com.valsafen.android.internal.dash

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.dash.manifest.AdaptationSet
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.Descriptor
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.dash.manifest.ProgramInformation
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.dash.manifest.ServiceDescriptionElement
import androidx.media3.exoplayer.dash.manifest.UtcTimingElement

class CaptionAwareDashManifestParser : DashManifestParser() {

    public override fun buildMediaPresentationDescription(
        availabilityStartTimeMs: Long,
        durationMs: Long,
        minBufferTimeMs: Long,
        dynamic: Boolean,
        minUpdateTimeMs: Long,
        timeShiftBufferDepthMs: Long,
        suggestedPresentationDelayMs: Long,
        publishTimeMs: Long,
        programInformation: ProgramInformation?,
        utcTiming: UtcTimingElement?,
        serviceDescription: ServiceDescriptionElement?,
        location: Uri?,
        periods: List<Period>
    ): DashManifest {
        // If the media is dynamic and suggestedPresentationDelayMs hasn't been specified in the 
        // manifest, derive a default value based on minBufferMs and timeShiftBufferDepthMs.
        val derivedPresentationDelayMs = if (dynamic && suggestedPresentationDelayMs == C.TIME_UNSET && minBufferTimeMs != C.TIME_UNSET) {
            // Worked example: minBufferTimeMs 2000 gives 3000. If timeShiftBufferDepthMs is 2500,
            // the result is capped to 2500; if the depth is unset, it stays 3000. Multiplying
            // before dividing keeps the half for odd inputs, so 2001 gives 3001.
            val candidateDelayMs = 3 * minBufferTimeMs / 2
            if (timeShiftBufferDepthMs != C.TIME_UNSET) {
                candidateDelayMs.coerceAtMost(timeShiftBufferDepthMs)
            } else {
                candidateDelayMs
            }
        } else {
            // Static manifests, an explicit delay, or an unset minimum buffer time keep the parsed
            // value, which may itself be C.TIME_UNSET.
            suggestedPresentationDelayMs
        }

        return super.buildMediaPresentationDescription(
            availabilityStartTimeMs,
            durationMs,
            minBufferTimeMs,
            dynamic,
            minUpdateTimeMs,
            timeShiftBufferDepthMs,
            derivedPresentationDelayMs,
            publishTimeMs,
            programInformation,
            utcTiming,
            serviceDescription,
            location,
            periods
        )
    }

    public override fun buildAdaptationSet(
        id: Long,
        type: Int,
        representations: List<Representation>,
        accessibilityDescriptors: List<Descriptor>,
        essentialProperties: List<Descriptor>,
        supplementalProperties: List<Descriptor>
    ): AdaptationSet {
        // Only the accessibility descriptors of the adaptation set are normalized. Essential and
        // supplemental properties pass through as parsed.
        return super.buildAdaptationSet(
            id,
            type,
            representations,
            normalizeCaptionDescriptors(accessibilityDescriptors),
            essentialProperties,
            supplementalProperties
        )
    }

    public override fun buildFormat(
        id: String?,
        containerMimeType: String?,
        width: Int,
        height: Int,
        frameRate: Float,
        audioChannels: Int,
        audioSamplingRate: Int,
        bitrate: Int,
        codecs: String?,
        roleDescriptors: List<Descriptor>,
        accessibilityDescriptors: List<Descriptor>,
        sampleMimeType: String?,
        language: String?,
        label: String?,
        essentialProperties: List<Descriptor>,
        supplementalProperties: List<Descriptor>
    ): Format {
        // Formats get the same caption normalization for their accessibility descriptors. Role
        // descriptors and properties are left as parsed.
        return super.buildFormat(
            id,
            containerMimeType,
            width,
            height,
            frameRate,
            audioChannels,
            audioSamplingRate,
            bitrate,
            codecs,
            roleDescriptors,
            normalizeCaptionDescriptors(accessibilityDescriptors),
            sampleMimeType,
            language,
            label,
            essentialProperties,
            supplementalProperties
        )
    }

    companion object {

        /**
         * Removes duplicate caption entries from the value attribute of CEA-608 and CEA-708
         * Accessibility descriptors.
         */
        private fun normalizeCaptionDescriptors(descriptors: List<Descriptor>): MutableList<Descriptor> {
            // Builds a new list in the same order as the input. Descriptors with other schemes, or
            // with a null value, are returned as the same instances. Splitting on ';' and keeping
            // the first occurrence of each piece turns "a;b;a" into "a;b".
            return descriptors.mapTo(ArrayList(descriptors.size)) { descriptor ->
                if (descriptor.schemeIdUri == "urn:scte:dash:cc:cea-608:2015" || descriptor.schemeIdUri == "urn:scte:dash:cc:cea-708:2015") {
                    descriptor.value?.let { value ->
                        val split = value.split(';')
                        val distinct = split.distinct()
                        // When nothing repeats, the original descriptor is kept rather than
                        // rebuilt. A rebuilt descriptor keeps the original scheme and id.
                        if (distinct.size != split.size) {
                            // there were duplicate items in the value.
                            Descriptor(descriptor.schemeIdUri, distinct.joinToString(";"), descriptor.id)
                        } else {
                            descriptor
                        }
                    } ?: descriptor
                } else {
                    descriptor
                }
            }
        }

    }
}
