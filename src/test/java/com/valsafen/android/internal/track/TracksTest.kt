package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.common.Timeline
import org.robolectric.RuntimeEnvironment
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.player.track.mediatrack.AudioMediaTrack
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.VideoMediaTrack
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.quality.VideoQualityImpl
import com.valsafen.android.internal.trackselection.PreferredTrackSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An adapter as the player's track adapters are: it holds the enabled flag and the targets. */
private class RecordingAdapter<Q : com.valsafen.android.api.player.track.mediatrack.quality.Quality> : MediaTrackImpl.Adapter<Q> {
    override var isEnabled = false
    var targets: List<Q>? = null
    override fun setTargetQuality(quality: Q?) { targets = quality?.let { listOf(it) } }
    override fun setTargetQualities(targetQualities: List<Q>?) { targets = targetQualities }
}

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    private val videoFormats = listOf(480, 720, 1080).map {
        Format.Builder().setId("v$it").setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).setWidth(it * 16 / 9)
            .setAverageBitrate(it * 1000).build()
    }
    private val videoGroup = TrackGroup("video", *videoFormats.toTypedArray())
    private val audioGroups = listOf("en", "fr").map {
        TrackGroup("audio-$it", Format.Builder().setId("a-$it").setLanguage(it).setSampleMimeType(MimeTypes.AUDIO_AAC).build())
    }
    private val tracks = Tracks(listOf(Tracks.Group(videoGroup, true, IntArray(3) { C.FORMAT_HANDLED }, BooleanArray(3)))
        + audioGroups.map { Tracks.Group(it, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(it.id == "audio-en")) })

    @Test
    fun audioAndVideoTracksWithQualitiesFromMedia3Tracks() {
        val events = mutableListOf<String>()
        val audioList = AudioMediaTrackList()
        audioList.addAllEventListener { events += "${it.type}" }
        val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.map { group ->
            val format = group.getTrackFormat(0)
            AudioMediaTrack(format.id, group.mediaTrackGroup.id.length, format.label, format.language, "main",
                adapter = RecordingAdapter<AudioQuality>().also { it.isEnabled = group.isSelected })
        }
        audioTracks.forEach(audioList::addTrack)
        audioTracks[1].isEnabled = true
        audioList.removeTrack(audioTracks[0])
        assertEquals(listOf("addtrack", "addtrack", "tracklistchange", "removetrack"), events)
        assertEquals(1, audioList.length())
        assertEquals("fr", audioList.getItem(0).language)

        val group = tracks.groups.first { it.type == C.TRACK_TYPE_VIDEO }
        val adapter = RecordingAdapter<VideoQuality>()
        val qualities = (0 until group.length).map { index ->
            val f = group.getTrackFormat(index)
            VideoQualityImpl(f.id!!, index, f.label, f.averageBitrate.toLong(), f.codecs, index, f.width, f.height, 25.0, 0.0)
        }
        val video = VideoMediaTrack("video", 9, null, null, "main", qualities, adapter = adapter)
        val videoEvents = mutableListOf<String>()
        video.addAllEventListener { videoEvents += "${it.type}" }
        video.setTargetQuality(qualities[2])
        video.activeQualityChanged(qualities[2])
        assertEquals(listOf("targetqualitychanged", "activequalitychanged"), videoEvents)
        // the target reaches media3 as an override of the group, by the quality's track index
        val override = TrackSelectionOverride(group.mediaTrackGroup, adapter.targets!!.map { (it as VideoQualityImpl).trackIndex })
        assertEquals(1080, override.mediaTrackGroup.getFormat(override.trackIndices[0]).height)
        // a quality that is no track of this one is refused and the target stays
        val stranger = VideoQualityImpl("x", 99, null, 1, null, 7, 1, 1, 1.0, 0.0)
        assertThrows(IllegalArgumentException::class.java) { video.setTargetQuality(stranger) }
        assertEquals(qualities[2], video.targetQuality)
    }

    private fun capabilities(type: Int) = object : RendererCapabilities {
        override fun getName() = "r$type"
        override fun getTrackType() = type
        override fun supportsFormat(format: Format) = RendererCapabilities.create(C.FORMAT_HANDLED)
        override fun supportsMixedMimeTypeAdaptation() = RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
    }

    @Test
    fun preferredTrackSelectorTakesTheParametersOverrideForChapterRenderers() {
        val context = RuntimeEnvironment.getApplication()
        val chapter = { id: String, flags: Int -> TrackGroup(id, Format.Builder().setId(id).setSampleMimeType(MimeTypes.TEXT_VTT).setSelectionFlags(flags).build()) }
        val plain = chapter("plain", 0)
        val default = chapter("default", C.SELECTION_FLAG_DEFAULT)
        val selector = PreferredTrackSelector(context, AdaptiveTrackSelection.Factory())
        selector.init({}, DefaultBandwidthMeter.Builder(context).build())
        val select = {
            selector.selectTracks(arrayOf(capabilities(10001)), TrackGroupArray(plain, default),
                MediaSource.MediaPeriodId(Any()), Timeline.EMPTY).selections[0]
        }
        assertEquals("default", select()!!.trackGroup.id)
        selector.parameters = selector.parameters.buildUpon().addOverride(TrackSelectionOverride(plain, 0)).build()
        assertEquals("plain", select()!!.trackGroup.id)
        selector.parameters = selector.parameters.buildUpon().clearOverrides().addOverride(TrackSelectionOverride(plain, listOf())).build()
        assertNull(select())
    }
}
