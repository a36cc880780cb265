package com.valsafen.android.internal.hesp

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.TrackGroupArray

/**
 * A [PresentationTrackGroups] instance is the result of translating a [Presentation], its
 * [Quality]s and [Audio]s into ExoPlayer's equivalent [androidx.media3.common.TrackGroup] hierarchy.
 *
 * Each [Video] in the [Presentation] is first translated into a [androidx.media3.common.TrackGroup]
 * where each [Quality] in the [Video] becomes a [androidx.media3.common.Format].
 * Then the [Video] [Caption]s become a [androidx.media3.common.TrackGroup]
 * where each [Caption] is a [androidx.media3.common.Format] with mimetype "application/cea-608".
 * Finally a [androidx.media3.common.TrackGroup] with a single [androidx.media3.common.Format] with mimetype "application/timecode"
 * for the timecode data.
 *
 * Each [Audio] in the [Presentation] is first translated into a [androidx.media3.common.TrackGroup]
 * where each [Quality] in the [Audio] becomes a [androidx.media3.common.Format].
 * Then a [androidx.media3.common.TrackGroup] for the ID3 data, with mimetype "application/id3".
 */
@UnstableApi
class PresentationTrackGroups(presentation: Presentation, maxBitrate: Double) {

    /**
     * The resulting ExoPlayer [TrackGroupArray].
     */
    val trackGroups: TrackGroupArray

    // Maps of auxiliary data:

    private val embeddedCaptions = mutableMapOf<TrackGroup, TrackGroup>()
    private val embeddedTimecodes = mutableMapOf<TrackGroup, TrackGroup>()
    private val embeddedId3 = mutableMapOf<TrackGroup, TrackGroup>()
    private val formatToQualityMap = mutableMapOf<Format, Quality>()

    init {
        val allTrackGroups = mutableListOf<TrackGroup>()

        // The presentation contains separate arrays for video and audio,
        // thus we can cleanly maintain this structure in the TrackGroups
        presentation.video.forEachIndexed { i, v ->
            val formats = v.qualities.map { q ->
                Format.Builder().run {
                    setId(q.id)
                    setLabel(q.id)
                    setCodecs(q.codecs)
                    setSampleMimeType(MimeTypes.getMediaMimeType(q.codecs))

                    setPeakBitrate(q.bandwidth)
                    setFrameRate(q.frameRate.value.toFloat() / q.frameRate.scale)
                    setHeight(q.resolution.height)
                    setWidth(q.resolution.width)

                    // report the optional average bandwidth when it is present
                    q.averageBandwidth?.let {
                        setAverageBitrate(it.toInt())
                    }

                    build()
                }.also {
                    // Formats are used as map keys, so lookups in formatToQuality need a Format
                    // equal to the built one; a modified copy may not match.
                    formatToQualityMap[it] = q
                }
            }

            // fall back to the lowest bitrate format when none fits under maxBitrate
            val finalFormats = formats.filter { it.bitrate <= maxBitrate }.ifEmpty {
                 formats.minByOrNull {it.bitrate }?.let { listOf(it) } ?: listOf()
            }.toMutableList()
            // The index i makes ids unique per video, e.g. "VID-0", "VID-1".
            val trackGroup = TrackGroup("VID-$i", *finalFormats.toTypedArray())
            allTrackGroups.add(trackGroup)

            v.captions?.let {
                val captionFormats = it.mapIndexed { index, caption ->
                    Format.Builder()
                        .setId(index)
                        .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
                        .setLanguage(caption.language)
                        .setLabel(caption.label)
                        .build()
                }

                val captionsEmbeddedTrackGroup = TrackGroup("CC-vid-$i", *captionFormats.toTypedArray())
                allTrackGroups.add(captionsEmbeddedTrackGroup)
                // Captions are keyed by the parent video group so getParentOfEmbeddedTrackGroup
                // can find the video from its caption group.
                embeddedCaptions[trackGroup] = captionsEmbeddedTrackGroup
            }

            // A timecode group is always added for each video, even when it has no captions.
            Format.Builder().run {
                setId("timecode")
                setLabel("timecode")
                setSampleMimeType("application/timecode")
                build()
            }.let {
                // Indexed like the caption and video groups, e.g. "timecode-vid-0".
                val timecodeEmbeddedTrackGroup = TrackGroup("timecode-vid-$i", it)
                allTrackGroups.add(timecodeEmbeddedTrackGroup)
                embeddedTimecodes[trackGroup] = timecodeEmbeddedTrackGroup
            }
        }
        presentation.audio.forEachIndexed { j, a ->
            val formats = a.qualities.map { q ->
                Format.Builder().run {
                    setId(q.id)
                    setLabel(a.label)
                    setSampleMimeType(MimeTypes.getMediaMimeType(q.codecs))
                    setLanguage(a.language)
                    setCodecs(q.codecs)
                    setSampleRate(q.sampleRate)
                    setPeakBitrate(q.bandwidth)
                    a.channels?.let {
                        setChannelCount(it)
                    }
                    build()
                }.also {
                    formatToQualityMap[it] = q
                }
            }
            // Audio qualities are not filtered by maxBitrate, unlike video.
            val trackGroup = TrackGroup("AUD-$j", *formats.toTypedArray())
            allTrackGroups.add(trackGroup)

            Format.Builder().run {
                setId("ID3")
                setLabel("ID3")
                setSampleMimeType("application/id3")
                build()
            }.let {
                // The ID3 id is derived from the audio group id, e.g. "ID3-AUD-0".
                val id3EmbeddedTrackGroup = TrackGroup("ID3-${trackGroup.id}", it)
                allTrackGroups.add(id3EmbeddedTrackGroup)
                embeddedId3[trackGroup] = id3EmbeddedTrackGroup
            }
        }

        // Order in the array is video group, its captions (if any), its timecode group, and so on
        // for each video, then each audio group followed by its ID3 group.
        trackGroups = TrackGroupArray(*allTrackGroups.toTypedArray())
    }

    fun formatToQuality(format: Format): Quality? {
        return formatToQualityMap[format]
    }

    // Utility functions for embedded auxiliary tracks:

    fun getEmbeddedCaptions(trackGroup: TrackGroup): TrackGroup? {
        return embeddedCaptions[trackGroup]
    }

    fun getEmbeddedId3(trackGroup: TrackGroup): TrackGroup? {
        return embeddedId3[trackGroup]
    }

    fun getEmbeddedTimecodes(trackGroup: TrackGroup): TrackGroup? {
        return embeddedTimecodes[trackGroup]
    }

    /**
     * Lookup is a linear scan over each map; the first match wins, with captions checked before
     * timecodes and ID3.
     */
    fun getParentOfEmbeddedTrackGroup(trackGroup: TrackGroup): TrackGroup? {
        embeddedCaptions.entries.firstOrNull { (_, v) -> v == trackGroup }?.let { entry -> return entry.key }
        embeddedTimecodes.entries.firstOrNull { (_, v) -> v == trackGroup }?.let { entry -> return entry.key }
        embeddedId3.entries.firstOrNull { (_, v) -> v == trackGroup }?.let { entry -> return entry.key }
        return null
    }

    fun isEmbeddedTrackGroup(trackGroup: TrackGroup): Boolean {
        return embeddedCaptions.containsValue(trackGroup) ||
                embeddedTimecodes.containsValue(trackGroup) ||
                embeddedId3.containsValue(trackGroup)
    }

}
