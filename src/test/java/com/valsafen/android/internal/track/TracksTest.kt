/*
 * Tests how MediaPlayerImpl maps media3 Tracks to its audio, video and text tracks, how ID3 and
 * emsg metadata become cues, and how track and quality choices become media3 overrides. Tracks are
 * handed in through report(), which calls the player's analytics listener with an empty EventTime,
 * and metadata goes through the player's event listener. Each test builds its own player with
 * mediaPlayer() and destroys it at the end. It also checks that PreferredTrackSelector follows
 * parameter overrides for a custom renderer type, and that the selections of one player share
 * first-chunk state under the QUALITY strategy.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import android.widget.FrameLayout
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.common.Timeline
import org.robolectric.RuntimeEnvironment
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.player.track.mediatrack.quality.VideoQualityImpl
import com.valsafen.android.internal.trackselection.PreferredTrackSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /**
     * 480p, 720p and 1080p H264 with width height × 16 / 9 and bitrate height × 1000; for example,
     * 480 gives 853 × 480 at 480000.
     */
    private val videoFormats = listOf(480, 720, 1080).map {
        Format.Builder().setId("v$it").setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).setWidth(it * 16 / 9)
            .setAverageBitrate(it * 1000).build()
    }
    private val videoGroup = TrackGroup("video", *videoFormats.toTypedArray())
    private val audioGroups = listOf("en", "fr").map {
        TrackGroup("audio-$it", Format.Builder().setId("a-$it").setLanguage(it).setSampleMimeType(MimeTypes.AUDIO_AAC).build())
    }
    /**
     * The video group is adaptive, with all three formats handled and none selected. In the audio
     * groups only "en" is selected.
     */
    private val tracks = Tracks(listOf(Tracks.Group(videoGroup, true, IntArray(3) { C.FORMAT_HANDLED }, BooleanArray(3)))
        + audioGroups.map { Tracks.Group(it, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(it.id == "audio-en")) })

    /**
     * Each call builds a new player with its own network, config and lifecycle.
     */
    private fun mediaPlayer(): MediaPlayerImpl {
        val context = RuntimeEnvironment.getApplication()
        val network = NetworkManager(null, ContextNetworkFactory(context))
        val config = ValsaFenConfig.Builder().build()
        return MediaPlayerImpl.MediaPlayerFactory.createPlayer(
            context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ) as MediaPlayerImpl
    }

    // media3 hands the player its tracks through the analytics listener.
    private fun MediaPlayerImpl.report(tracks: Tracks) = PlayerAnalyticsListener().onTracksChanged(
        AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0), tracks)

    @Test
    fun id3AndEmsgMetadataBecomeCuesOfTheirTracks() {
        val player = mediaPlayer()
        // One selected, handled group each for ID3 and emsg, so the player creates a text track
        // for both.
        val groups = listOf(MimeTypes.APPLICATION_ID3, MimeTypes.APPLICATION_EMSG).map {
            Tracks.Group(TrackGroup(it, Format.Builder().setSampleMimeType(it).build()), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true))
        }
        player.report(Tracks(groups))
        val listener = player.PlayerEventListener()
        // Metadata times are in microseconds, so 1_000_000 is 1.0 s.
        listener.onMetadata(Metadata(1_000_000, TextInformationFrame("TIT2", null, listOf("one"))))
        listener.onMetadata(Metadata(1_500_000, EventMessage("urn:test", "1", 500, 7, "payload".toByteArray())))
        listener.onMetadata(Metadata(2_000_000, TextInformationFrame("TIT2", null, listOf("two"))))
        // Finds each text track by its type, ignoring case.
        val (id3, emsg) = listOf("id3", "emsg").map { type -> (0 until player.textTracks.length()).map { player.textTracks.getItem(it) }.first { it.type.toString().equals(type, true) } }
        // An ID3 cue ends where the next ID3 cue starts, 1.0 to 2.0, and the last one stays open
        // to infinity.
        assertEquals(listOf(1.0 to 2.0, 2.0 to Double.POSITIVE_INFINITY), id3.cues.map { it.startTime to it.endTime })
        // The emsg cue at 1.5 s is kept apart from the ID3 cues.
        assertEquals(listOf(1.5), emsg.cues.map { it.startTime })
        player.destroy(null)
    }

    @Test
    fun audioAndVideoTracksWithQualitiesFromMedia3Tracks() {
        val player = mediaPlayer()
        val events = mutableListOf<String>()
        player.audioTracks.addAllEventListener { events += "${it.type}" }
        player.report(tracks)
        // Audio tracks follow the order of the media3 groups.
        assertEquals(listOf("en", "fr"), (0 until player.audioTracks.length()).map { player.audioTracks.getItem(it).language })
        val video = player.videoTracks.getItem(0)
        // The qualities of the video track follow the format order, 480 to 1080.
        assertEquals(listOf(480L, 720L, 1080L), (0 until video.qualities.length()).map { video.qualities.getItem(it).height.toLong() })

        // Overrides reach media3 once rendering is on, as play() turns it on.
        player.play()
        // Enabling "fr" sets an override on its media3 group.
        player.audioTracks.getItem(1).isEnabled = true
        assertEquals(audioGroups[1], player.exoplayer.trackSelectionParameters.overrides[audioGroups[1]]?.mediaTrackGroup)
        val videoEvents = mutableListOf<String>()
        video.addEventListener(VideoTrackEventTypes.TARGETQUALITYCHANGEDEVENT) { videoEvents += "${it.type}" }
        video.isEnabled = true
        video.setTargetQuality(video.qualities.getItem(2))
        // Targeting the third quality makes an override on track index 2 of the video group.
        assertEquals(listOf(2), player.exoplayer.trackSelectionParameters.overrides[videoGroup]?.trackIndices)
        assertEquals(listOf("targetqualitychanged"), videoEvents)
        // a quality that is no track of this one is refused and the target stays
        val stranger = VideoQualityImpl("x", 99, null, 1, null, 7, 1, 1, 1.0, 0.0)
        // The call must throw, and the target stays at the third quality.
        assertThrows(IllegalArgumentException::class.java) { video.setTargetQuality(stranger) }
        assertEquals(video.qualities.getItem(2), video.targetQuality)

        // Reporting the groups without "en" removes that track, leaving "fr" at index 0.
        player.report(Tracks(this.tracks.groups.filter { it.mediaTrackGroup != audioGroups[0] }))
        // tracklistchange events are filtered out, leaving two adds and one remove.
        assertEquals(listOf("addtrack", "addtrack", "removetrack"), events.filter { it != "tracklistchange" })
        assertEquals("fr", player.audioTracks.getItem(0).language)
        player.destroy(null)
    }

    /**
     * Handles every format with seamless adaptation but refuses adaptation across MIME types.
     */
    private fun capabilities(type: Int) = object : RendererCapabilities {
        override fun getName() = "r$type"
        override fun getTrackType() = type
        override fun supportsFormat(format: Format) =
            RendererCapabilities.create(C.FORMAT_HANDLED, RendererCapabilities.ADAPTIVE_SEAMLESS, RendererCapabilities.TUNNELING_NOT_SUPPORTED)
        override fun supportsMixedMimeTypeAdaptation() = RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
    }

    @Test
    fun preferredTrackSelectorTakesTheParametersOverrideForChapterRenderers() {
        val context = RuntimeEnvironment.getApplication()
        // Builds a single-format WebVTT group with the given id and selection flags.
        val chapter = { id: String, flags: Int -> TrackGroup(id, Format.Builder().setId(id).setSampleMimeType(MimeTypes.TEXT_VTT).setSelectionFlags(flags).build()) }
        val plain = chapter("plain", 0)
        val default = chapter("default", C.SELECTION_FLAG_DEFAULT)
        val selector = PreferredTrackSelector(context, AdaptiveTrackSelection.Factory())
        selector.init({}, DefaultBandwidthMeter.Builder(context).build())
        // Selects for a single renderer of track type 10001 and returns its selection, which may
        // be null.
        val select = {
            selector.selectTracks(arrayOf(capabilities(10001)), TrackGroupArray(plain, default),
                MediaSource.MediaPeriodId(Any()), Timeline.EMPTY).selections[0]
        }
        // With no override, the group flagged default is chosen.
        assertEquals("default", select()!!.trackGroup.id)
        // An override to track 0 of "plain" wins over the default flag.
        selector.parameters = selector.parameters.buildUpon().addOverride(TrackSelectionOverride(plain, 0)).build()
        assertEquals("plain", select()!!.trackGroup.id)
        // An override on "plain" with no track indices leaves the renderer with no selection.
        selector.parameters = selector.parameters.buildUpon().clearOverrides().addOverride(TrackSelectionOverride(plain, listOf())).build()
        assertNull(select())
    }

    @Test
    fun theSelectionsOfAPlayerShareOneFirstChunkState() {
        val player = mediaPlayer()
        // QUALITY takes the highest quality until the first chunk has loaded; rendering is on once play() is called.
        player.abr.abrStrategy = AbrStrategyConfiguration(AbrStrategyType.QUALITY)
        player.play()
        val qualities = TrackGroup("aq", *listOf(64000, 128000).map {
            Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setChannelCount(2).setSampleRate(48000).setAverageBitrate(it).build()
        }.toTypedArray())
        val select = {
            player.exoplayer.trackSelector!!.selectTracks(arrayOf(capabilities(C.TRACK_TYPE_AUDIO)), TrackGroupArray(qualities),
                MediaSource.MediaPeriodId(Any()), Timeline.EMPTY).selections[0]!!
        }
        // Updates the selection with the given buffered duration and returns the bitrate it then
        // picks.
        val update = { selection: ExoTrackSelection, bufferedUs: Long ->
            selection.updateSelectedTrack(0, bufferedUs, C.TIME_UNSET, listOf(), Array(2) { MediaChunkIterator.EMPTY })
            selection.selectedFormat.bitrate
        }
        val first = select()
        // The first selection takes the higher bitrate with nothing buffered.
        assertEquals(128000, update(first, 0))
        // Updates the first selection with 1 s buffered.
        update(first, 1_000_000)
        // A later selection (a new period or source) follows the plain rules: the lowest while nothing is buffered.
        assertEquals(64000, update(select(), 0))
        player.destroy(null)
    }
}
