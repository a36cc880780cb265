/*
 * Wraps an ExoPlayer behind the SDK's content-player interface. The init block builds the player
 * with a cache-backed HTTP data source, a DRM session manager, a custom track selector, an ABR
 * load control and the latency manager; Media3 listener callbacks are then translated into SDK
 * events such as play, pause, seeking, progress, time updates, errors and content protection.
 * Track groups reported by ExoPlayer are wrapped in audio, video, text, metadata and thumbnail
 * adapters, kept in maps and pruned from the public lists when their groups disappear. All
 * selection state (enabled flags, overrides, bitrate cap, languages, rendering flag) is folded
 * into track selector parameters by updateTrackSelection, which is skipped while
 * pendingTrackSelectionMutations is above zero so batched changes rebuild once. Positions are
 * shifted by windowAbsolutePositionMs, and a source can be prepared with every track type disabled
 * until play, a seek or automatic preload turns rendering on.
 */
package com.valsafen.android.internal.player.media3

import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.Surface

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmUtil
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.text.CuesWithTiming

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.error.ContentProtectionException
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.abr.AbrImpl
import com.valsafen.android.internal.abr.MediaPlayerAbr
import com.valsafen.android.internal.cache.media3.CacheProvider
import com.valsafen.android.internal.cache.media3.findBySource
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.drm.DrmSessionManagerFactory
import com.valsafen.android.internal.drm.KeyStatusTracker
import com.valsafen.android.internal.event.player.ContentProtectionErrorEventImpl
import com.valsafen.android.internal.event.player.ContentProtectionSuccessEventImpl
import com.valsafen.android.internal.event.player.CurrentSourceChangeEventImpl
import com.valsafen.android.internal.event.player.DurationChangeEventImpl
import com.valsafen.android.internal.event.player.EndedEventImpl
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.event.player.LicenseRequestGeneratedEventImpl
import com.valsafen.android.internal.event.player.LoadStartEventImpl
import com.valsafen.android.internal.event.player.MediaEncryptedEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.player.PlayingEventImpl
import com.valsafen.android.internal.event.player.ProgressEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEventImpl
import com.valsafen.android.internal.event.player.SeekingEventImpl
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.event.player.TimeUpdateEventImpl
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.event.player.WaitingEventImpl
import com.valsafen.android.internal.global.PlayerGlobalImpl
import com.valsafen.android.internal.hesp.HespApiImpl
import com.valsafen.android.internal.hls.DateRangeExtractor
import com.valsafen.android.internal.latency.LatencyDefaults
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.metadata.period.PeriodMetadata
import com.valsafen.android.internal.metrics.ExoPlayerMetrics
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.BaseContentPlayer
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource.NetworkDataSourceFactory
import com.valsafen.android.internal.player.track.texttrack.TextTrackManager
import com.valsafen.android.internal.render.DrmRenderersFactory
import com.valsafen.android.internal.text.CueMetadataEntry
import com.valsafen.android.internal.text.TimeCodeMetadataEntry
import com.valsafen.android.internal.timerange.TimeRangeImpl
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.track.AudioTrackAdapter
import com.valsafen.android.internal.track.EmsgTextTrack
import com.valsafen.android.internal.track.Id3TextTrack
import com.valsafen.android.internal.track.MetadataTrack
import com.valsafen.android.internal.track.TextTrackAdapter
import com.valsafen.android.internal.track.ThumbnailTrackAdapter
import com.valsafen.android.internal.track.TimecodeTextTrack
import com.valsafen.android.internal.track.VideoTrackAdapter
import com.valsafen.android.internal.trackselection.CacheTrackSelection
import com.valsafen.android.internal.trackselection.PreferredTrackSelector
import com.valsafen.android.internal.upstream.ConfigurableLoadErrorHandlingPolicy
import com.valsafen.android.internal.upstream.SwitchingBandwidthMeter
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.SourceTypeGuesser
import com.valsafen.android.internal.util.TagEnabledListener
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController

import java.util.Date

import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.valsafen.android.internal.player.timeUpdateInterval

/**
 * The content-protection registry passed in is handed to DrmSessionManagerFactory in init,
 * together with the network manager and the shared key status tracker.
 */
internal class MediaPlayerImpl(
	private val context: Context,
	private val viewsHolder: RenderingTargetController,
	private val config: ValsaFenConfig,
	private val network: NetworkManager,
	private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry,
) : BaseContentPlayer() {

	/**
	 * Creates players of this type, taking the content-protection registry from the shared
	 * PlayerGlobalImpl rather than from the caller.
	 */
	object MediaPlayerFactory : ContentPlayerFactory {
		override fun createPlayer(
			context: Context,
			viewsHolder: RenderingTargetController,
			config: ValsaFenConfig,
			lifecycleManager: LifecycleManager,
			network: NetworkManager
		): ContentPlayer = MediaPlayerImpl(
			context, viewsHolder, config, network,
			PlayerGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider
		)

		override fun canPlaySource(source: SourceDescription): Boolean {
			// Only the first TypedSource decides; a missing type is guessed from its URL, and an
			// empty source list returns false.
			val type = source.sources.firstOrNull()?.let {
				it.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(it.src)
			} ?: return false
			// The when has no else branch, so adding a SourceType constant fails compilation until
			// it is listed here.
			return when (type) {
				SourceType.DASH,
				SourceType.HLS,
				SourceType.HLSX,
				SourceType.MP4,
				SourceType.AAC,
				SourceType.MKV,
				SourceType.MP3,
				SourceType.M4A,
				SourceType.WAV,
				SourceType.HESP -> true
				SourceType.THEOLIVE,
				SourceType.MILLICAST -> false
			}
		}

		override val contentPlayerType = ContentPlayerType.MEDIA3
	}

	/**
	 * Filled in place by updateSeekableRange through timeline.getWindow. It starts as a
	 * placeholder so that currentProgramDateTime and seekToProgramDateTime treat the window as
	 * unknown until a real timeline arrives, and reset restores that placeholder.
	 */
	private var window = Timeline.Window().apply { isPlaceholder = true }
	/**
	 * Reused by updateCues and updateMetadata for getPeriod lookups, so no Period is allocated per
	 * cue or metadata batch.
	 */
	private var scratchPeriod = Timeline.Period()
	/**
	 * Runs the time-update loop, errorTextTrack and the log-tag actions on the main thread;
	 * destroy cancels it.
	 */
	private val scope = CoroutineScope(Dispatchers.Main)
	/**
	 * Upstream of the cache data source built in init; setSource sets its default request
	 * properties to the source headers, and reset clears them.
	 */
	private val httpDataSourceFactory = NetworkDataSourceFactory(network)

	// "Readable" properties
	private var _duration = Double.NaN
	/**
	 * Played ranges closed so far. Before any position or play-state change, callers assign
	 * computePlayedRanges to it so the range in progress is kept.
	 */
	private var _played = TimeRangesImpl.empty()
	private var _seekable = TimeRangesImpl.empty()
	private var _error: ValsaFenException? = null
	private var _source: SourceDescription? = null
	/**
	 * The user-set volume, kept apart from exoplayer.volume, which is forced to 0 while muted, so
	 * unmuting restores this value.
	 */
	private var _volume = 1.0

	// Tracks
	private val keyStatusManager = KeyStatusTracker()
	/**
	 * Keyed by the Media3 TrackGroup, so a group seen again in a later onTracksChanged reuses its
	 * adapter; pruneTracks never removes entries, only reset clears them.
	 */
	private val audioTrackMap: MutableMap<TrackGroup, AudioTrackAdapter> = mutableMapOf()
	private val videoTrackMap: MutableMap<TrackGroup, VideoTrackAdapter> = mutableMapOf()
	/**
	 * Keyed per track rather than per group, because every format index inside a text group
	 * becomes its own adapter.
	 */
	private val textTrackMap: MutableMap<TextTrackAdapter.TrackId, TextTrackAdapter> =
		mutableMapOf()
	/**
	 * Holds formats reported for periods that are read ahead of the playing one. onTracksChanged
	 * applies the entry once its period becomes current, and updateSeekableRange drops entries
	 * whose period has left the timeline.
	 */
	private var readingVideoFormat: MutableMap<MediaSource.MediaPeriodId, Format> = mutableMapOf()
	private var readingAudioFormat: MutableMap<MediaSource.MediaPeriodId, Format> = mutableMapOf()
	/**
	 * At most one metadata track exists per type, however many groups of that type appear.
	 */
	private val metadataTrackMap = mutableMapOf<TextTrackType, MetadataTrack<*>>()
	private val textTrackCueUpdater = TextTrackManager(this)
	/**
	 * Created on the first image track group and kept until reset.
	 */
	private var thumbnailTrack: ThumbnailTrackAdapter? = null

	// state
	private var lastBufferedPosition = 0L
	/**
	 * Set when play() is called while rendering is suppressed; finishEnableRendering starts
	 * playback once tracks arrive, and isPaused counts it as playing in the meantime.
	 */
	private var playWhenRendering = false
	/**
	 * Set on the first non-empty Tracks; until then updateReadyState reports HAVE_NOTHING.
	 */
	private var hasTracks = false
	private var seeking = false
	/**
	 * True from the moment rendering is switched on until the next onTracksChanged runs
	 * finishEnableRendering; isRenderingSuppressed stays true for that whole span.
	 */
	private var enableRenderingRequested = false
	/**
	 * While false, updateTrackSelection disables every track type, so the player can be prepared
	 * without selecting any tracks.
	 */
	private var renderingEnabled = false
	/**
	 * Both the start of the played range now growing and the dedupe key in startSeeking.
	 */
	private var lastSeekTime = 0.0
	/**
	 * When a new seekable start is later than this, cues before it are removed from every track.
	 */
	private var lastSeekableStart = 0.0
	/**
	 * Set when ExoPlayer paused at the end of a media item, as happens after preloadSource enables
	 * setPauseAtEndOfMediaItems; isEnded is then true although the playback state is not ENDED.
	 */
	private var isPausedAfterEnd = false
	/**
	 * Keeps a repeated DrmInitData from raising the encrypted events again.
	 */
	private var lastDrmInitData: DrmInitData? = null
	/**
	 * Starts as true, so the first transition to not paused dispatches a PlayEvent.
	 */
	private var lastPaused = true
	private var timeUpdateJob: Job? = null

  /**
   * Dispatches time updates and updates the buffered state of the player while the scope is active.
   */
  private val timeUpdateLoop: suspend CoroutineScope.() -> Unit = {
    while (isActive) {
      // Runs only between updatePlaying(true) and the next stop in playback, which cancels the
      // job, so ticks happen only while playing.
      maybeDispatchTimeUpdate()
      updateBuffered()

      delay(timeUpdateInterval)
    }
  }
	/**
	 * NaN never equals a number, so the first maybeDispatchTimeUpdate after creation or reset
	 * always dispatches.
	 */
	private var lastTimeUpdate = Double.NaN
	/**
	 * Added to ExoPlayer's window-relative positions so reported times are on the source timeline.
	 * It includes the first DASH period start, for example 3600000 for a period starting at one
	 * hour.
	 */
	private var windowAbsolutePositionMs = 0L

	// current track selection
	var audioEnabled = true
		set(value) {
			// Incrementing around the assignment means a setter called inside a batch waits for
			// the outermost batch to rebuild, while a standalone call returns the counter to zero
			// and rebuilds immediately; every setter below follows the same pattern.
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var videoEnabled = true
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var textEnabled = true
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var chapterEnabled = true
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var thumbnailEnabled = true
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	/**
	 * Audio, video and text overrides replace ExoPlayer's choice for their type, and only while
	 * rendering is enabled; the first selected format's language also becomes the preferred
	 * language when no cached preference exists.
	 */
	var audioSelectionOverride: TrackSelectionOverride? = null
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var videoSelectionOverride: TrackSelectionOverride? = null
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var textSelectionOverride: TrackSelectionOverride? = null
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var chapterSelectionOverride: TrackSelectionOverride? = null
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	var thumbnailSelectionOverride: TrackSelectionOverride? = null
		set(value) {
			try {
				pendingTrackSelectionMutations++
				field = value
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
	/**
	 * Holds at most one override per metadata track group, replaced through
	 * updateMetadataTrackSelections.
	 */
	private val metadataSelectionOverrides: MutableList<TrackSelectionOverride> = mutableListOf()
	/**
	 * Null means no cap; otherwise the same value limits both audio and video bitrate.
	 */
	private var maxBitrate: Long? = null
	/**
	 * Filled from a matching cache task; when empty, updateTrackSelection derives the language
	 * from the current override instead.
	 */
	private var preferredAudioLanguages = arrayOf<String>()
	private var preferredTextLanguages = arrayOf<String>()

	/**
	 * The first TypedSource of the current description; its date-range flag takes precedence over
	 * the config default.
	 */
	private var typedSource: TypedSource? = null
	/**
	 * Built in a field initializer that reads textTracks, so the base class must have created that
	 * list before this line runs.
	 */
	private val dateRangeExtractor = DateRangeExtractor(textTracks, textTrackCueUpdater)

	/**
	 * Reads and feeds this player; updateTrackSelection takes its preferred maximum resolution and
	 * strategy on every rebuild.
	 */
	override val abr: Abr = MediaPlayerAbr(this, AbrImpl())

	override val latencyManager = LatencyManagerImpl()
	override val hespApi = HespApiImpl(this, latencyManager)

	/**
	 * setSource switches it per source type, and it is reset whenever a Waiting event is
	 * dispatched.
	 */
	private val bandwidthMeter = SwitchingBandwidthMeter(context)
	private val trackSelector: PreferredTrackSelector
	private val trackSelectionFactory: CacheTrackSelection.CacheTrackSelectionFactory
	private val logTagWatcher: TagEnabledListener
	internal val exoplayer: ExoPlayer

	/**
	 * Adds or removes the debug analytics listener when the logging tag is toggled at runtime.
	 * Each change is launched on scope instead of touching the player directly.
	 */
	inner class TagWatcher(val listener: TagLogger) : TagEnabledListener {
    val addAnalyticsListenerAction: suspend CoroutineScope.() -> Unit = {
      exoplayer.addAnalyticsListener(listener)
    }

    val removeAnalyticsListenerAction: suspend CoroutineScope.() -> Unit = {
      exoplayer.removeAnalyticsListener(listener)
    }

		override fun onTagEnabled(tag: String) {
			if (tag == "THEO_Media3") {
				scope.launch(block = addAnalyticsListenerAction)
			}
		}

		override fun onTagDisabled(tag: String) {
			if (tag == "THEO_Media3") {
				scope.launch(block = removeAnalyticsListenerAction)
			}
		}
	}

	/**
	 * Writes to logcat and to Logger2, and rechecks the tag on every message, so logging stops as
	 * soon as the tag is disabled, even before the listener is removed.
	 */
	inner class TagLogger : EventLogger("THEO_Media3") {
		override fun logd(msg: String) {
			if (Logger2.isTagEnabled("THEO_Media3")) {
				Log.d("THEO_Media3", msg)
				Logger2.dispatchLog(Log.DEBUG, "THEO_Media3", msg)
			}
		}

		override fun loge(msg: String) {
			if (Logger2.isTagEnabled("THEO_Media3")) {
				Log.e("THEO_Media3", msg)
				Logger2.dispatchLog(Log.ERROR, "THEO_Media3", msg)
			}
		}
	}

	override val metrics: ExoPlayerMetrics

	/**
	 * Listens to playback state and playing state.
	 */
	inner class PlayerEventListener : Player.Listener {
		override fun onTimelineChanged(timeline: Timeline, reason: Int) {
			// The seekable range is recomputed first, because it updates the window and offset
			// that updateBuffered and the pending date seek depend on.
			updateSeekableRange(timeline)
			updateBuffered()

			// retry a pending program date time seek now that the window is known
			seekWhenReadyProgramDateTime?.let {
				// Assigning goes through seekToProgramDateTime, which seeks now if the window has
				// a start time and otherwise keeps the request pending.
				currentProgramDateTime = it
			}
		}

		override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
			// Fires for every speed change, including those made by the latency manager's live
			// speed control.
			dispatchEvent(RateChangeEventImpl(Date(), currentTime, playbackRate))
		}

		override fun onPlaybackStateChanged(playbackState: Int) {
			updatePlaybackState()
		}

		override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
			// Ignored without a source, so the pause inside reset produces no ended or pause
			// handling here.
			if (source == null) {
				return
			}
			// Any reason other than reaching the end of an item clears the ended-by-pause flag.
			isPausedAfterEnd = reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
			if (isPausedAfterEnd) {
				dispatchEvent(EndedEventImpl(Date(), currentTime))
			}
			updatePausedState()
		}

		override fun onIsPlayingChanged(isPlaying: Boolean) {
			updatePlaying(isPlaying)
		}

		override fun onPlayerError(error: PlaybackException) {
			handleError(error)
		}

		override fun onIsLoadingChanged(isLoading: Boolean) {
			updateBuffered()
		}

		override fun onMetadata(metadata: Metadata) {
			updateMetadata(metadata)
		}

		override fun onCues(cueGroup: CueGroup) {
			updateCues(cueGroup)
		}

		override fun onPositionDiscontinuity(
			oldPosition: Player.PositionInfo,
			newPosition: Player.PositionInfo,
			reason: Int
		) {
			// Both explicit seeks and seek adjustments mark seeking; startSeeking skips repeats to
			// the same time.
			if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
				startSeeking()
			}
		}

		override fun onVideoSizeChanged(videoSize: VideoSize) {
			// An unknown size is ignored, so the view keeps its last size.
			if (videoSize == VideoSize.UNKNOWN) {
				return
			}
			viewsHolder.setSize(videoSize.width, videoSize.height)
			dispatchEvent(ResizeEventImpl(Date(), currentTime, videoSize.width, videoSize.height))
		}

		override fun onVolumeChanged(volume: Float) {
			// Reports the stored user volume rather than the value passed in, so muting, which
			// sets the player volume to 0, still reports the user's level.
			dispatchEvent(VolumeChangeEventImpl(Date(), currentTime, _volume))
		}

		override fun onRenderedFirstFrame() {
			viewsHolder.removeShutter()
		}
	}

	private fun dispatchLicenseRequested(keySystemId: KeySystemId) {
		dispatchEvent(
			LicenseRequestGeneratedEventImpl(
				PlayerEventTypes.LICENSEREQUESTGENERATED,
				Date(),
				keySystemId
			)
		)
	}

	inner class PlayerAnalyticsListener : AnalyticsListener {
		override fun onVideoInputFormatChanged(
			eventTime: AnalyticsListener.EventTime,
			format: Format,
			decoderReuseEvaluation: DecoderReuseEvaluation?
		) {
			// A format for the playing period updates the active quality at once; one for a period
			// read ahead is held until onTracksChanged finds it current, for example the next DASH
			// period's format while the current period still plays.
			if (eventTime.mediaPeriodId == eventTime.currentMediaPeriodId) {
				updateActiveVideoFormat(format)
				readingVideoFormat.remove(eventTime.mediaPeriodId)
			} else {
				eventTime.mediaPeriodId?.let { readingVideoFormat[it] = format }
			}
			// Any DRM init data carried by the format raises encrypted events, deduplicated in
			// handleDrmInitData.
			format.drmInitData?.let { data -> handleDrmInitData(data) }
		}

		override fun onAudioInputFormatChanged(
			eventTime: AnalyticsListener.EventTime,
			format: Format,
			decoderReuseEvaluation: DecoderReuseEvaluation?
		) {
			if (eventTime.mediaPeriodId == eventTime.currentMediaPeriodId) {
				updateActiveAudioFormat(format)
				readingAudioFormat.remove(eventTime.mediaPeriodId)
			} else {
				eventTime.mediaPeriodId?.let { readingAudioFormat[it] = format }
			}
			format.drmInitData?.let { data -> handleDrmInitData(data) }
		}

		/**
		 * Keys loaded, keys restored and a session opened with keys all report success, so one
		 * license can produce more than one success event.
		 */
		override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
			handleContentProtectionSuccess()
		}

		override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
			handleContentProtectionSuccess()
		}

		override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
			if (state == DrmSession.STATE_OPENED_WITH_KEYS) {
				handleContentProtectionSuccess()
			}
		}

		override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
			// Failures from the license callback and from MediaDrm get different error sources
			// before the Media3 code is mapped to an SDK ErrorCode.
			val exoErrorCode = DrmUtil.getErrorCodeForMediaDrmException(
				error,
				if (error is MediaDrmCallbackException) DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION
				else DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM
			)
			handleContentProtectionError(ExoErrorMapper.fromExoErrorCode(exoErrorCode), error)
		}

		override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
			// New adapters are added before absent ones are pruned, and rendering is finished only
			// after that, so the ready state sees the new tracks.
			updateTracks(tracks)
			pruneTracks(tracks)
			finishEnableRendering()
			// A format held for the period that is now current is applied as the active quality
			// once its tracks are known.
			readingVideoFormat.remove(eventTime.currentMediaPeriodId)?.let { updateActiveVideoFormat(it) }
			readingAudioFormat.remove(eventTime.currentMediaPeriodId)?.let { updateActiveAudioFormat(it) }
		}
	}

	companion object {
		/**
		 * Builds the media item with the Media3 MIME type and live configuration. An explicit
		 * latency configuration sets target, minimum and maximum offsets (seconds to milliseconds,
		 * e.g. 2 becomes 2000) and speed bounds; without one, only the source's liveOffset sets
		 * the target.
		 */
		fun buildMediaItem(
			source: TypedSource,
			type: SourceType,
			configuration: LatencyConfiguration?,
			description: SourceDescription,
		): MediaItem {
			return MediaItem.Builder().apply {
				setUri(source.src)
				setMimeType(type.asExoMimeType)
				val builder = MediaItem.LiveConfiguration.Builder().apply {
					if (configuration != null) {
						setTargetOffsetMs(
							configuration.targetOffset.seconds.toLong(DurationUnit.MILLISECONDS)
						)
						setMinOffsetMs(
							configuration.minimumOffset.seconds.toLong(DurationUnit.MILLISECONDS)
						)
						setMaxOffsetMs(
							configuration.maximumOffset.seconds.toLong(DurationUnit.MILLISECONDS)
						)
						setMinPlaybackSpeed(configuration.minimumPlaybackRate.toFloat())
						setMaxPlaybackSpeed(configuration.maximumPlaybackRate.toFloat())
					} else {
						source.liveOffset?.let { offset ->
							setTargetOffsetMs(
								offset.seconds.toLong(DurationUnit.MILLISECONDS)
							)
						}
					}
				}
				setLiveConfiguration(builder.build())
				val meta = MediaMetadata.Builder()
				// The typed source and the description's text tracks travel with the item as a
				// Bundle in MediaMetadata extras.
				meta.setExtras(SourcePayload(source, description.textTracks).toBundle())
				setMediaMetadata(meta.build())
			}.build()
		}
	}

	/**
	 * Returns _played merged with [lastSeekTime, currentTime] while playing and not seeking,
	 * without storing it. With lastSeekTime 10 and currentTime 25 the range [10, 25] is added;
	 * when currentTime is not past lastSeekTime nothing is added.
	 */
	fun computePlayedRanges(playing: Boolean): TimeRangesImpl {
		val currentTimeRanges = _played
		return if (playing && !seeking) {
			val time = currentTime
			if (lastSeekTime < time) {
				val timeRange = TimeRangeImpl(
					lastSeekTime,
					time,
					includeEnd = true
				)
				currentTimeRanges.union(TimeRangesImpl(listOf(timeRange)))
			} else currentTimeRanges
		} else currentTimeRanges
	}

	// while greater than zero, track selection updates are deferred
	@JvmField
	var pendingTrackSelectionMutations: Int = 0

	/** Runs [block] as one batch of selection changes, rebuilt once when it ends. */
	internal fun executeTracked(block: () -> Unit) {
		// The finally block lowers the counter and rebuilds even when block throws, so the counter
		// never stays raised.
		try {
			pendingTrackSelectionMutations++
			block()
		} finally {
			pendingTrackSelectionMutations--
			updateTrackSelection()
		}
	}

	/**
	 * A date seek waiting for a window with a known start time; each timeline change retries it.
	 */
	private var seekWhenReadyProgramDateTime: Date? = null

	init {
		// register the mime type used for timecode metadata
		MimeTypes.registerCustomMimeType("application/timecode", "application/timecode", C.TRACK_TYPE_METADATA)

		val valsafenGlobal = ValsaFenGlobal.getSharedInstance(context)
		val cache = valsafenGlobal.cache

		val mediaCache = CacheProvider.getCache(context)
		val dataSourceFactory =
			DefaultDataSource.Factory(
				context,
				CacheDataSource.Factory().apply {
					setCache(mediaCache)
					// With no write sink the cache is only read from, and misses fall through to
					// the network data source.
					setCacheWriteDataSinkFactory(null)
					setUpstreamDataSourceFactory(httpDataSourceFactory)
				}
			)

		val mediaSourceFactory = TheoMediaSourceFactory(dataSourceFactory).apply {
			setDrmSessionManagerProvider(
				DrmSessionManagerFactory(
					network, cache, config, contentProtectionIntegrationInitProvider, keyStatusManager,
					::dispatchLicenseRequested
				)
			)
			// The load error policy reads the network settings from the config and gets this
			// player.
			setLoadErrorHandlingPolicy(ConfigurableLoadErrorHandlingPolicy(this@MediaPlayerImpl, config.network))
		}

		// Uses the same cache and key factory as the data source; updateTrackSelection refreshes
		// its ABR strategy on every rebuild.
		trackSelectionFactory = CacheTrackSelection.CacheTrackSelectionFactory(
			mediaCache,
			CacheProvider.getCacheKeyFactory()
		)
		trackSelector = PreferredTrackSelector(context, trackSelectionFactory)
		// Shares keyStatusManager with the DRM session manager factory above.
		val renderersFactory = DrmRenderersFactory(context, keyStatusManager, true)

		val loadControl = AbrLoadControl(abr)

		val builder =
			ExoPlayer.Builder(context)
				.setMediaSourceFactory(mediaSourceFactory)
				.setTrackSelector(trackSelector)
				.setBandwidthMeter(bandwidthMeter)
				.setRenderersFactory(renderersFactory)
				.setLoadControl(loadControl)
				.setLivePlaybackSpeedControl(latencyManager)

		val player = builder.build()
		player.addListener(PlayerEventListener())
		player.addAnalyticsListener(PlayerAnalyticsListener())
		val tagLogger = TagLogger()
		// Attached only if the tag is already enabled; later toggles go through TagWatcher.
		if (Logger2.isTagEnabled("THEO_Media3")) {
			player.addAnalyticsListener(tagLogger)
		}
		logTagWatcher = TagWatcher(tagLogger)
		Logger2.addTagEnabledListener(logTagWatcher)
		exoplayer = player

		latencyManager.setPlayer(exoplayer)
		metrics = ExoPlayerMetrics(exoplayer)

		// Runs after exoplayer is assigned because it writes its parameters; renderingEnabled is
		// still false, so every track type starts disabled.
		updateTrackSelection()
	}

	override var preload = PreloadType.NONE
		set(value) {
			field = value
			// Changing preload re-evaluates it at once for the current source.
			updatePreload()
		}

	override var surface: Surface? = null
		set(value) {
			field = value
			exoplayer.setVideoSurface(value)
		}

	override var volume: Double
		get() = _volume
		set(value) {
			_volume = value
			// While muted the player stays at 0 and only the stored volume changes.
			exoplayer.volume = if (isMuted) 0f else value.toFloat()
		}

	private fun seekToProgramDateTime(currentProgramDateTime: Date?) {
		seekWhenReadyProgramDateTime = currentProgramDateTime
		// Null clears any pending date seek. Otherwise the position is the date minus the window
		// start, clamped at 0: a window starting at T and a target of T plus 30 seconds seek to
		// 30000, and a target before T seeks to 0.
		if (currentProgramDateTime != null) {
			val time = currentProgramDateTime.time
			val windowStartTimeMs = window.let {
				if (it.isPlaceholder) null
				else it.windowStartTimeMs.takeIf { ms -> ms != C.TIME_UNSET }
			}
			if (windowStartTimeMs != null) {
				seekWhenReadyProgramDateTime = null
				val position = (time - windowStartTimeMs).coerceAtLeast(0L)
				if (!renderingEnabled) {
					// Marking the request keeps rendering counted as suppressed until
					// onTracksChanged calls finishEnableRendering.
					enableRenderingRequested = true
					try {
						pendingTrackSelectionMutations++
						renderingEnabled = true
					} finally {
						pendingTrackSelectionMutations--
						updateTrackSelection()
					}
				}
				prepareIfNeeded()
				exoplayer.seekTo(position)
			}
		}
	}

	override val buffered: TimeRangesImpl get() {
		val currentTimeMs = exoplayer.currentPosition
		// While rendering is suppressed the buffered position counts as 0, which yields an empty
		// range.
		val bufferedPositionMs = if (isRenderingSuppressed()) 0L else exoplayer.bufferedPosition
		// Yields a single range from the current position to the buffered end, shifted by the
		// window offset: current 5000 ms, buffered 12000 ms and offset 0 give [5.0, 12.0].
		return if (currentTimeMs < bufferedPositionMs) {
			val currentTimeSeconds =
				(currentTimeMs + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
			val bufferedTimeSeconds =
				(bufferedPositionMs + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
			val range = TimeRangeImpl(
				currentTimeSeconds,
				bufferedTimeSeconds
			)
			TimeRangesImpl(listOf(range))
		} else {
			TimeRangesImpl.empty()
		}
	}

	override fun destroy(callback: ResultCallback<Void>?) {
		// The tag listener is removed before the player is released, so a late tag toggle cannot
		// add a listener to a released player.
		Logger2.removeTagEnabledListener(logTagWatcher)
		metrics.destroy()
		exoplayer.release()
		latencyManager.destroy()
		hespApi.destroy()
		scope.cancel()
		super.destroy(callback)
	}

	/**
	 * Runs on the main scope and marks the first adapter whose format matches as errored and
	 * disabled; no match does nothing.
	 */
	internal fun errorTextTrack(trackFormat: Format): Job = scope.launch {
		textTrackMap.values.firstOrNull { it.format == trackFormat }?.track?.let { track ->
			track.readyState = TextTrackReadyState.ERROR
			track.mode = TextTrackMode.DISABLED
		}
	}

	override var currentProgramDateTime: Date?
		set(value) = seekToProgramDateTime(value)
		get() = window.let {
			// The wall-clock window start plus the current position; null while the window is a
			// placeholder or has no start time.
			if (it.isPlaceholder) null
			else it.windowStartTimeMs.takeIf { ms -> ms != C.TIME_UNSET }
		}?.let { offset ->
			Date(exoplayer.currentPosition + offset)
		}

	override var currentTime: Double
		get() {
			// Position 3000 ms with offset 60000 ms reads as 63.0 seconds.
			val currentTimeMs = exoplayer.currentPosition + windowAbsolutePositionMs
			return currentTimeMs.milliseconds.toDouble(DurationUnit.SECONDS)
		}
		set(currentTime) {
			// The played range is closed before the seek moves the position.
			_played = computePlayedRanges(exoplayer.isPlaying)
			var adjustedTime = currentTime
			// If time is infinity we usually want back to be starting point
			if (adjustedTime.isInfinite() && abs(duration).isFinite()) {
				// Infinity of either sign maps to the start when the duration is finite; with a
				// NaN duration it is passed on unchanged.
				adjustedTime = 0.0
			}
			if (seekable.isNotEmpty) {
				adjustedTime = seekable.clipToNearest(adjustedTime)
			}
			// A finite time becomes a window-relative position, for example 63.0 s with offset
			// 60000 gives 3000 ms; a non-finite time becomes C.TIME_UNSET.
			val position = if (adjustedTime.isFinite()) {
				adjustedTime.seconds.inWholeMilliseconds - windowAbsolutePositionMs
			} else C.TIME_UNSET
			if (!renderingEnabled) {
				enableRenderingRequested = true
				try {
					pendingTrackSelectionMutations++
					renderingEnabled = true
				} finally {
					pendingTrackSelectionMutations--
					updateTrackSelection()
				}
			}
			prepareIfNeeded()
			exoplayer.seekTo(position)
		}

	override val duration: Double
		get() = _duration

	override val error: String?
		get() = _error?.message

	override var playbackRate: Double
		get() = exoplayer.playbackParameters.speed.toDouble()
		set(rate) {
			// Zero or negative rates are ignored.
			if (rate <= 0) {
				return
			}
			exoplayer.playbackParameters = exoplayer.playbackParameters.withSpeed(rate.toFloat())
		}

	override val played: TimeRanges
		get() = computePlayedRanges(exoplayer.isPlaying)

	override val source: SourceDescription?
		get() = _source

	override val videoHeight: Int
		get() = exoplayer.videoSize.height

	override val videoWidth: Int
		get() = exoplayer.videoSize.width

	override val isEnded: Boolean
		get() {
			// && binds tighter than ||, so a pause at the end of an item alone counts as ended,
			// while STATE_ENDED also needs a source and rendering not suppressed.
			return isPausedAfterEnd || exoplayer.playbackState == Player.STATE_ENDED && source != null && !isRenderingSuppressed()
		}

	override var isMuted = false
		set(value) {
			field = value
			exoplayer.volume = if (value) 0f else _volume.toFloat()
		}

	override val isPaused: Boolean
		get() {
			val playbackState = exoplayer.playbackState
			// Idle and ended states always count as paused; otherwise a deferred play counts as
			// playing.
			if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
				return true
			}
			return !exoplayer.playWhenReady && !playWhenRendering
		}

	override val isSeeking: Boolean
		get() = seeking


	override fun pause() {
		// Closes the played range and drops any deferred play before pausing.
		_played = computePlayedRanges(exoplayer.isPlaying)
		playWhenRendering = false
		exoplayer.pause()
		updatePausedState()
	}

	override fun play() {
		// Rendering is turned on first and the player prepared, so a call before any preload still
		// loads and selects tracks.
		if (!renderingEnabled) {
			enableRenderingRequested = true
			try {
				pendingTrackSelectionMutations++
				renderingEnabled = true
			} finally {
				pendingTrackSelectionMutations--
				updateTrackSelection()
			}
		}
		prepareIfNeeded()
		// An ended player restarts from the default position.
		if (isEnded) {
			exoplayer.seekToDefaultPosition()
		}
		// While tracks are not yet reported, playback is deferred to finishEnableRendering.
		if (isRenderingSuppressed()) {
			playWhenRendering = true
		} else {
			exoplayer.play()
		}
		updatePausedState()
	}

	override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
		// If we haven't started loading the current source, let's start from scratch
		if (_source == null) {
			setSource(source, config) {}
			return
		}

		// If we already started loading the current source, let's add the
		// new source as follow-up so it loads immediately after, even before it starts playing
		val followupSource = source.sources.first()
		// Only the first typed source is appended, with no latency configuration, and the player
		// pauses at item ends so the current item does not roll into it; switchToPreloaded moves
		// to it.
		exoplayer.setPauseAtEndOfMediaItems(true)
		exoplayer.addMediaItem(
			buildMediaItem(
				followupSource,
				followupSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(followupSource.src),
				null,
				source
			)
		)
	}

	override fun reset(callback: ResultCallback<Void>?) {
		_source = null
		typedSource = null
		_duration = Double.NaN
		_played = TimeRangesImpl.empty()
		seeking = false
		_seekable = TimeRangesImpl.empty()
		// A fresh placeholder window makes date getters return null until a real timeline arrives.
		window = Timeline.Window().apply { isPlaceholder = true }
		windowAbsolutePositionMs = 0L
		lastBufferedPosition = 0L
		lastSeekTime = 0.0
		lastSeekableStart = 0.0
		lastTimeUpdate = Double.NaN
		lastDrmInitData = null
		// Resetting lastPaused to true before the pause below means reset itself dispatches no
		// PauseEvent.
		lastPaused = true
		hasTracks = false
		// The selector goes back to default parameters, and the batch below rebuilds them from the
		// reset fields.
		trackSelector.setParameters(DefaultTrackSelector.Parameters.Builder(context).build())
		audioTrackMap.clear()
		videoTrackMap.clear()
		textTrackMap.clear()
		readingVideoFormat.clear()
		readingAudioFormat.clear()
		metadataTrackMap.clear()
		thumbnailTrack?.destroy()
		thumbnailTrack = null
		isPausedAfterEnd = false
		_error = null
		metrics.reset()
		dateRangeExtractor.reset()
		textTrackCueUpdater.reset()

		// current track selection
		try {
			pendingTrackSelectionMutations++
			audioEnabled = true
			videoEnabled = true
			textEnabled = true
			chapterEnabled = true
			thumbnailEnabled = true
			audioSelectionOverride = null
			videoSelectionOverride = null
			textSelectionOverride = null
			chapterSelectionOverride = null
			thumbnailSelectionOverride = null
			metadataSelectionOverrides.clear()
			maxBitrate = null
			preferredAudioLanguages = arrayOf()
			preferredTextLanguages = arrayOf()
			exoplayer.clearMediaItems()
		} finally {
			pendingTrackSelectionMutations--
			updateTrackSelection()
		}

		httpDataSourceFactory.setDefaultRequestProperties(mapOf())
		pause()

		// skip stopping for automatic preload or an idle player, unless an error occurred
		val skipStop = (
			(
				preload == PreloadType.AUTO &&
					exoplayer.playerError == null
				) || exoplayer.playbackState == Player.STATE_IDLE && exoplayer.playerError == null
			)
		if (!skipStop) {
			exoplayer.stop()
		}
		super.reset(callback)
	}

	override fun setSource(
		source: SourceDescription?,
		config: ValsaFenConfig,
		callback: ResultCallback<Void>?
	) {
		_source = source

		// Only the first TypedSource is used; a null description or an empty list just stops the
		// player.
		val theoSource = source?.sources?.firstOrNull()
		if (source != null && theoSource != null) {
			typedSource = theoSource
			val type = theoSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(theoSource.src)
			// An explicit latency configuration wins, then the HESP default for that type,
			// otherwise none.
			val latencyConfiguration = theoSource.latencyConfiguration ?: when (type) {
				SourceType.HESP -> LatencyDefaults.DEFAULT_HESP_LATENCY_CONFIGURATION
				else -> null
			}
			val mediaItem = buildMediaItem(theoSource, type, latencyConfiguration, source)
			source.abr?.maxBitrate?.let {
				// The bitrate is an Int, matching the Int limits set in updateTrackSelection.
				this.maxBitrate = it.toLong()
			}
			this.source?.sources?.firstOrNull()?.src?.let { src ->
				val theo = ValsaFenGlobal.getSharedInstance(context)
				val cache = theo.cache
				val task = cache.tasks.findBySource(src)
				// A cache task for the same URL overrides the bitrate and languages: a negative
				// bandwidth or Long.MAX_VALUE becomes no cap, while 5000000 becomes the cap.
				if (task != null) {
					val params = task.parameters
					val trackSelection = params.preferredTrackSelection
					try {
						pendingTrackSelectionMutations++
						this.maxBitrate = params.bandwidth!!.takeIf { 0 <= it && it < Long.MAX_VALUE }
						preferredAudioLanguages = trackSelection.audioTrackSelection
						preferredTextLanguages = trackSelection.textTrackSelection
					} finally {
						pendingTrackSelectionMutations--
						updateTrackSelection()
					}
				}
			}
			latencyManager.setLatencyConfiguration(type, latencyConfiguration)
			bandwidthMeter.switchSourceType(type)
			httpDataSourceFactory.setDefaultRequestProperties(theoSource.headers ?: emptyMap())
			// Unless preload is automatic, the player is stopped and rendering turned off, so the
			// new item is prepared with tracks disabled until play or a seek. With automatic
			// preload the rendering state is left to updatePreload.
			if (preload != PreloadType.AUTO) {
				if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
					exoplayer.stop()
				}
				enableRenderingRequested = false
				try {
					pendingTrackSelectionMutations++
					renderingEnabled = false
				} finally {
					pendingTrackSelectionMutations--
					updateTrackSelection()
				}
			}
			exoplayer.setMediaItem(mediaItem)
			// Runs after _source is set, so updatePreload does not return early.
			updatePreload()
		} else {
			if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
				exoplayer.stop()
			}
		}

		// Both events are dispatched even when the source is cleared, with null values.
		dispatchEvent(CurrentSourceChangeEventImpl(theoSource))
		dispatchEvent(SourceChangeEventImpl(Date(), source))
		callback?.onResult(null)
	}

	override fun switchToPreloaded() {
		if (exoplayer.hasNextMediaItem()) {
			isPausedAfterEnd = false
			// After advancing, the previous item at index 0 is removed, so the preloaded item
			// becomes the first one.
			exoplayer.seekToNextMediaItem()
			exoplayer.removeMediaItem(0)
		}
	}

	fun updateMetadataTrackSelections(metadataOverrides: List<TrackSelectionOverride>) {
		try {
			pendingTrackSelectionMutations++
			for (newOverride in metadataOverrides) {
				// A non-metadata override throws IllegalArgumentException; the finally block still
				// rebuilds with the overrides accepted so far.
				require(newOverride.mediaTrackGroup.type == C.TRACK_TYPE_METADATA)
				val currentOverride = metadataSelectionOverrides.firstOrNull { it.mediaTrackGroup == newOverride.mediaTrackGroup }
				// An override for the same group replaces the old one, and overrides for groups
				// not passed in stay in place.
				if (currentOverride != newOverride) {
					if (currentOverride != null) {
						metadataSelectionOverrides.remove(currentOverride)
					}
					metadataSelectionOverrides.add(newOverride)
				}
			}
		} finally {
			pendingTrackSelectionMutations--
			updateTrackSelection()
		}
	}

	private fun finishEnableRendering() {
		// Acts only once after rendering was requested. Clearing the request makes
		// isRenderingSuppressed false, so the ready state and buffered position below use real
		// values.
		if (enableRenderingRequested && renderingEnabled) {
			enableRenderingRequested = false
			check(!isRenderingSuppressed())
			updateReadyState()
			val bufferedPositionMs = if (isRenderingSuppressed()) 0L else exoplayer.bufferedPosition
			// Progress fires only when the buffered position moved more than 100 ms: from 2000,
			// 2050 dispatches nothing and 2150 dispatches.
			if (abs(lastBufferedPosition - bufferedPositionMs) > 100) {
				lastBufferedPosition = bufferedPositionMs
				dispatchEvent(ProgressEventImpl(PlayerEventTypes.PROGRESS, Date(), currentTime))
			}
			if (isEnded) {
				pause()
				dispatchEvent(EndedEventImpl(Date(), currentTime))
			}
			// A play deferred while tracks were missing starts now.
			if (playWhenRendering) {
				playWhenRendering = false
				exoplayer.play()
			}
		}
	}

	@JvmName("updateTrackSelection")
	internal fun updateTrackSelection() {
		// Inside a batch nothing is rebuilt; the outermost batch's finally block calls this again
		// with the counter back at zero.
		if (pendingTrackSelectionMutations > 0) return

		// Rebuilt from scratch each time: every override is cleared first, so overrides for fields
		// now null disappear.
		val builder = trackSelector.buildUponParameters().apply {
			setTunnelingEnabled(config.isTunnelingEnabled)
			clearOverridesOfType(C.TRACK_TYPE_AUDIO)
			clearOverridesOfType(C.TRACK_TYPE_VIDEO)
			clearOverridesOfType(C.TRACK_TYPE_TEXT)
			clearOverridesOfType(C.TRACK_TYPE_METADATA)
			clearOverridesOfType(C.TRACK_TYPE_IMAGE)
			// custom track types for chapters (10001) and thumbnails (10002)
			clearOverridesOfType(10001)
			clearOverridesOfType(10002)
			setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !renderingEnabled || !audioEnabled)
			setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !renderingEnabled || !videoEnabled)
			// Text is never disabled by textEnabled; the flag setting below handles that.
			setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !renderingEnabled)
			setTrackTypeDisabled(C.TRACK_TYPE_METADATA, !renderingEnabled)
			setTrackTypeDisabled(10001, !renderingEnabled || !chapterEnabled)
			setTrackTypeDisabled(10002, !renderingEnabled || !thumbnailEnabled)
			// The image type is always disabled here.
			setTrackTypeDisabled(C.TRACK_TYPE_IMAGE, true)
			// when text is disabled, ignore every text selection flag except forced
			setIgnoredTextSelectionFlags(if (textEnabled) 0 else C.SELECTION_FLAG_FORCED.inv())

			maxBitrate?.let {
				// The same cap is applied to both audio and video bitrate.
				val int = it.toInt()
				setMaxAudioBitrate(int)
				setMaxVideoBitrate(int)
			}
			abr.preferredMaximumResolution.let {
				// Without a preferred resolution any earlier size limit is removed.
				if (it == null) {
					clearVideoSizeConstraints()
				} else {
					setMaxVideoSize(it.width, it.height)
				}
			}

			if (renderingEnabled) {
				// Per-type overrides replace others of that type, while chapter, thumbnail and
				// metadata overrides are added alongside, so several groups of those types can be
				// selected.
				audioSelectionOverride?.let { override -> setOverrideForType(override) }
				videoSelectionOverride?.let { override -> setOverrideForType(override) }
				textSelectionOverride?.let { override -> setOverrideForType(override) }
				chapterSelectionOverride?.let { override -> addOverride(override) }
				thumbnailSelectionOverride?.let { override -> addOverride(override) }
				metadataSelectionOverrides.forEach { addOverride(it) }
			}

			// A cached language list wins; otherwise the override's first language is used, and
			// null clears the preference.
			if (preferredAudioLanguages.isEmpty()) {
				setPreferredAudioLanguage(audioSelectionOverride?.firstFormat?.language)
			} else {
				setPreferredAudioLanguages(*preferredAudioLanguages)
			}

			if (preferredTextLanguages.isEmpty()) {
				setPreferredTextLanguage(textSelectionOverride?.firstFormat?.language)
			} else {
				setPreferredTextLanguages(*preferredTextLanguages)
			}

			// The ABR strategy is pushed before the parameters are applied.
			trackSelectionFactory.abrStrategy = abr.abrStrategy
		}.build()
		exoplayer.trackSelectionParameters = builder
	}

	fun isRenderingSuppressed(): Boolean {
		// True while rendering is off, and also after it is switched on until
		// finishEnableRendering runs.
		return !renderingEnabled || enableRenderingRequested
	}

	private fun updateBuffered() {
		val bufferedPositionMs = if (isRenderingSuppressed()) 0L else exoplayer.bufferedPosition
		// Uses the same 100 ms threshold as the other progress checks.
		if (abs(lastBufferedPosition - bufferedPositionMs) > 100) {
			lastBufferedPosition = bufferedPositionMs
			dispatchEvent(ProgressEventImpl(PlayerEventTypes.PROGRESS, Date(), currentTime))
		}
	}

	private fun maybeDispatchTimeUpdate() {
		val time = currentTime
		// An unchanged time dispatches nothing.
		if (lastTimeUpdate == time) {
			return
		}
		lastTimeUpdate = time
		dispatchEvent(TimeUpdateEventImpl(Date(), time, currentProgramDateTime))
	}

	private fun handleError(error: PlaybackException) {
		// Falling behind the live window is recovered without an error event: the played range is
		// closed, the player jumps to the default position and prepares again.
		if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
			_played = computePlayedRanges(exoplayer.isPlaying)
			exoplayer.seekToDefaultPosition()
			exoplayer.prepare()
			return
		}
		// Renderer errors read as "Decode error" plus the first line of the cause, so a cause
		// "a\nb" gives "Decode error: a"; otherwise the exception message, then "Unknown error".
		val message = (error as? ExoPlaybackException)?.let { exoError ->
			if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
				buildString {
					append("Decode error")
					exoError.cause?.message?.let { append(": ", it.substringBefore('\n')) }
				}
			} else {
				exoError.message
			}
		} ?: error.message ?: "Unknown error"
		val exception = ValsaFenException(ExoErrorMapper.fromExoErrorCode(error.errorCode), message, error)
		_error = exception
		dispatchEvent(ErrorEventImpl(Date(), exception))
	}

	private fun updateCues(cueGroup: CueGroup) {
		// Only the first showing CEA608 track gets these cues, and its cues are replaced wholesale
		// on every group.
		val cea608Track = textTrackMap.values.find {
			val track = it.track
			track.mode === TextTrackMode.SHOWING && track.type == TextTrackType.CEA608
		}
		cea608Track?.let {
			it.track.removeAllCues()
			val currentMediaPeriodIndex: Int = exoplayer.currentPeriodIndex
			// The cue time is shifted by the current period's place in the window plus the window
			// offset: 2000000 µs, with the period at 10000 ms and offset 0, gives 12 s. With no
			// current period nothing is added.
			val periodOffset = if (currentMediaPeriodIndex != C.INDEX_UNSET) {
				exoplayer.currentTimeline.getPeriod(currentMediaPeriodIndex, scratchPeriod)
				val currentMediaPeriodPositionMs = scratchPeriod.positionInWindowMs
				(currentMediaPeriodPositionMs + windowAbsolutePositionMs).milliseconds
			} else null

			val presentationTime = cueGroup.presentationTimeUs.microseconds + (periodOffset ?: Duration.ZERO)
			val cuesTiming = CuesWithTiming(
				cueGroup.cues,
				cueGroup.presentationTimeUs,
				C.TIME_UNSET
			)
			it.onCues(cuesTiming, presentationTime)
			// Empty groups clear the track but do not advance the cue timeline.
			if (cueGroup.cues.isNotEmpty()) {
				textTrackCueUpdater.timeMarchesOn()
			}
		}
	}

	private fun updateMetadata(metadata: Metadata) {
		if (metadata.presentationTimeUs == C.TIME_UNSET) {
			return // invalid time value
		}
		var offsetMs = 0.milliseconds
		// Only entries that carry PeriodMetadata get a period offset; otherwise the offset stays 0
		// and the window offset is not added.
		metadata.entries.find { it is PeriodMetadata }?.let {
			val index = exoplayer.currentTimeline.getIndexOfPeriod((it as PeriodMetadata).periodUid)
			if (index != C.INDEX_UNSET) {
				exoplayer.currentTimeline.getPeriod(index, scratchPeriod)
				val currentMediaPeriodPositionMs = scratchPeriod.positionInWindowMs
				offsetMs = (currentMediaPeriodPositionMs + windowAbsolutePositionMs).milliseconds
			}
		}

		val presentationTime = metadata.presentationTimeUs.microseconds + offsetMs
		// Entries are routed by type: cues go to the text track with the same format, and ID3,
		// EMSG and timecode entries go to their metadata track if one exists.
		for (entry in metadata.entries) {
			if (entry is CueMetadataEntry) {
				val track = textTrackMap.values.firstOrNull { track -> track.format == entry.format }
				if (track != null) {
					track.onCues(entry.cue, presentationTime)
				}
			} else if (entry is Id3Frame) {
				(metadataTrackMap[TextTrackType.ID3] as Id3TextTrack?)?.onMetadata(entry, presentationTime)
			} else if (entry is EventMessage) {
				(metadataTrackMap[TextTrackType.EMSG] as EmsgTextTrack?)?.onMetadata(entry, presentationTime)
			} else if (entry is TimeCodeMetadataEntry) {
				(metadataTrackMap[TextTrackType.TIMECODE] as TimecodeTextTrack?)?.onMetadata(entry, metadata.presentationTimeUs.microseconds)
			}
		}
	}

	private fun updatePlaybackState() {
		updateReadyState()
		val bufferedPositionMs = if (isRenderingSuppressed()) 0L else exoplayer.bufferedPosition
		if (abs(lastBufferedPosition - bufferedPositionMs) > 100) {
			lastBufferedPosition = bufferedPositionMs
			dispatchEvent(ProgressEventImpl(PlayerEventTypes.PROGRESS, Date(), currentTime))
		}
		// Reaching the end pauses the player before the Ended event.
		if (isEnded) {
			pause()
			dispatchEvent(EndedEventImpl(Date(), currentTime))
		}
	}

	private fun updatePlaying(playing: Boolean) {
		if (playing) {
			// Any previous loop is cancelled before a new one starts, so only one runs.
			timeUpdateJob?.cancel()
			timeUpdateJob = scope.launch(block = timeUpdateLoop)
			// A seek still open completes here, so Seeked and a time update come before Playing.
			if (seeking) {
				val time: Double = currentTime
				seeking = false
				lastSeekTime = time
				dispatchEvent(SeekedEventImpl(Date(), time))
				maybeDispatchTimeUpdate()
			}
			dispatchEvent(PlayingEventImpl(Date(), currentTime))
		} else {
			// true is passed because isPlaying is already false in this callback, yet the range up
			// to now must be kept.
			_played = computePlayedRanges(true)
			timeUpdateJob?.cancel()
			// Waiting fires only when the player should be playing and has no error.
			if (!isPaused && !isEnded && exoplayer.playerError == null && !exoplayer.isPlaying) {
				bandwidthMeter.reset()
				dispatchEvent(WaitingEventImpl(Date(), currentTime))
			}
		}
	}

	private fun handleDrmInitData(drmInitData: DrmInitData) {
		// Comparison uses DrmInitData equality, and lastDrmInitData is stored only when a scheme
		// type exists, so data without one is examined again each time.
		if (drmInitData != lastDrmInitData) {
			val schemes = drmInitData.schemeDataCount
			if (schemes != 0) {
				drmInitData.schemeType?.let { scheme ->
					lastDrmInitData = drmInitData
					var i = 0
					while (i < schemes) {
						// One encrypted event per scheme entry with a payload; the content id is
						// the payload Base64-encoded without line breaks.
						drmInitData[i].data?.let { data ->
							val contentId = Base64.encodeToString(data, Base64.NO_WRAP)
							dispatchEvent(MediaEncryptedEventImpl(PlayerEventTypes.ENCRYPTED, Date(), currentTime, scheme, contentId))
						}
						i++
					}
				}
			}
		}
	}

	fun updateSeekableRange(timeline: Timeline) {
		// An empty timeline, no current item or a placeholder window leaves the seekable range and
		// offset unchanged.
		if (timeline.windowCount == 0) {
			return
		}
		val currentMediaItemIndex = exoplayer.currentMediaItemIndex
		if (currentMediaItemIndex == C.INDEX_UNSET) {
			return
		}
		val currentWindow = window.apply {
			timeline.getWindow(currentMediaItemIndex, this)
		}
		if (currentWindow.isPlaceholder) {
			// no window available yet
			return
		}
		check(!currentWindow.isPlaceholder)
		// The offset is the window's position in its first period (unset counts as 0) plus the
		// start of the first DASH period.
		var positionMs = currentWindow.positionInFirstPeriodMs.let {
			if (it == C.TIME_UNSET) {
				0L
			} else it
		}
		currentWindow.manifest?.let {
			if (it is DashManifest) {
				if (it.periodCount > 0) {
					val period: Period = it.getPeriod(0)
					positionMs += period.startMs
				}
			}
		}
		windowAbsolutePositionMs = positionMs
		// The per-source flag wins over the config default.
		val hlsDateRange = typedSource?.isHlsDateRange ?: config.hlsDateRange
		if (hlsDateRange) {
			dateRangeExtractor.extract(
				window,
				windowAbsolutePositionMs
			)
		}
		val seekableStart = windowAbsolutePositionMs.milliseconds.toDouble(DurationUnit.SECONDS)
		var showPositionMs = 0L
		// The end is the default position for live windows and the duration otherwise; an unknown
		// duration gives a zero-length range at the start.
		if (currentWindow.durationUs != C.TIME_UNSET) {
			// window is finite
			showPositionMs =
				(if (currentWindow.isLive) currentWindow.defaultPositionMs else currentWindow.durationMs)
		}
		val seekableEnd = (windowAbsolutePositionMs + showPositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
		_seekable = TimeRangesImpl(listOf(TimeRangeImpl(seekableStart, seekableEnd, includeEnd = true)))
		thumbnailTrack?.handleTimeLineUpdate(window)
		// When the start moves forward, cues before it are removed from text, metadata, date-range
		// and thumbnail tracks.
		if (seekableStart > lastSeekableStart) {
			for (textTrack in textTrackMap) {
				textTrack.value.track.removeCuesBefore(seekableStart)
			}
			for (metadataTrack in metadataTrackMap) {
				metadataTrack.value.track.removeCuesBefore(seekableStart)
			}
			dateRangeExtractor.track?.removeCuesBefore(seekableStart)
			thumbnailTrack?.removeCuesBefore(seekableStart)
		}
		lastSeekableStart = seekableStart

		// Dynamic windows report infinity and an unknown duration gives NaN, which is never
		// dispatched.
		val newDuration: Double = when {
			currentWindow.isDynamic -> Double.POSITIVE_INFINITY
			currentWindow.durationUs == C.TIME_UNSET -> Double.NaN
			else -> currentWindow.durationUs.microseconds.toDouble(DurationUnit.SECONDS)
		}
		// A change re-evaluates the ready state and preload, which enables rendering under
		// automatic preload once the duration is finite.
		if (!newDuration.isNaN() && newDuration != this.duration) {
			_duration = newDuration
			dispatchEvent(DurationChangeEventImpl(PlayerEventTypes.DURATIONCHANGE, Date(), newDuration))
			updateReadyState()
			updatePreload()
		}

		// Held formats for periods that left the timeline are dropped.
		readingAudioFormat.entries.removeAll { (periodId, _) -> timeline.getIndexOfPeriod(periodId) == C.INDEX_UNSET }
		readingVideoFormat.entries.removeAll { (periodId, _) -> timeline.getIndexOfPeriod(periodId) == C.INDEX_UNSET }
	}

	private fun handleContentProtectionError(code: ErrorCode, e: Exception) {
		// A DRM error without a message is reported with "Unknown error".
		val exception = ContentProtectionException(code, e.message ?: "Unknown error", e)
		dispatchEvent(ContentProtectionErrorEventImpl(PlayerEventTypes.CONTENTPROTECTIONERROR, Date(), exception))
	}

	private fun handleContentProtectionSuccess() {
		// Success carries an empty string as its payload.
		dispatchEvent(ContentProtectionSuccessEventImpl(PlayerEventTypes.CONTENTPROTECTIONSUCCESS, Date(), ""))
	}

	fun updateReadyState() {
		val playbackState = exoplayer.playbackState
		// Idle, no duration or no tracks give HAVE_NOTHING; buffering or suppressed rendering give
		// HAVE_METADATA; ready or ended give HAVE_FUTURE_DATA. For example, READY with duration
		// 120, tracks present and rendering on gives HAVE_FUTURE_DATA.
		updateReadyState(when {
			playbackState == Player.STATE_IDLE ||
				duration.isNaN() ||
				!hasTracks -> ReadyState.HAVE_NOTHING

			playbackState == Player.STATE_BUFFERING -> ReadyState.HAVE_METADATA

			isRenderingSuppressed() -> ReadyState.HAVE_METADATA

			playbackState == Player.STATE_READY ||
				playbackState == Player.STATE_ENDED -> ReadyState.HAVE_FUTURE_DATA

			else -> ReadyState.HAVE_NOTHING
		})

		// An open seek completes once enough data is available, even if playback has not resumed.
		if (readyState >= ReadyState.HAVE_FUTURE_DATA && seeking) {
			val time = currentTime
			seeking = false
			lastSeekTime = time
			dispatchEvent(SeekedEventImpl(Date(), time))
			maybeDispatchTimeUpdate()
		}
	}

	private fun updateActiveVideoFormat(format: Format) {
		// Only the selected video group's adapter is updated; no selection or no adapter means no
		// change.
		val videoTrackGroup =
			exoplayer.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
		if (videoTrackGroup != null) {
			videoTrackMap[videoTrackGroup.mediaTrackGroup]?.updateActiveQuality(format)
		}
	}

	private fun updateActiveAudioFormat(format: Format) {
		val audioTrackGroup = exoplayer.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
		if (audioTrackGroup != null) {
			audioTrackMap[audioTrackGroup.mediaTrackGroup]?.let {
				it.updateActiveQuality(format)
			}
		}
	}

	/**
	 * Tracks whose group is missing from the new Tracks are removed from the public lists, while
	 * their adapters stay in the maps, so a returning group reuses the same adapter. Metadata and
	 * thumbnail tracks are not pruned.
	 */
	private fun pruneTracks(tracks: Tracks) {
		try {
			pendingTrackSelectionMutations++
			for ((key, value) in audioTrackMap.entries.toList()) {
				if (audioTracks.containsTrack(value.track)) {
					if (tracks.groups.any { it.mediaTrackGroup == key }) {
						continue
					}
					audioTracks.removeTrack(value.track)
					// The adapter is flagged unavailable inside the batch, so any selection change
					// this causes applies in one rebuild.
					value.isAvailable = false
				}
			}
			for ((key, value) in videoTrackMap.entries.toList()) {
				if (videoTracks.containsTrack(value.track)) {
					if (tracks.groups.any { it.mediaTrackGroup == key }) {
						continue
					}
					videoTracks.removeTrack(value.track)
					value.isAvailable = false
				}
			}
			for ((key, value) in textTrackMap.entries.toList()) {
				if (textTracks.containsTrack(value.track)) {
					if (tracks.groups.any { it.mediaTrackGroup == key.mediaTrackGroup }) {
						continue
					}
					textTracks.removeTrack(value.track)
					textTrackCueUpdater.removeTrack(value.track)
				}
			}
		} finally {
			pendingTrackSelectionMutations--
			updateTrackSelection()
		}
	}

	private fun updateTracks(tracks: Tracks) {
		for (group in tracks.groups) {
			when (group.type) {
				C.TRACK_TYPE_VIDEO -> {
					val videoAdapter = videoTrackMap.getOrPut(group.mediaTrackGroup) {
						VideoTrackAdapter(this, group)
					}
					if (!videoTracks.containsTrack(videoAdapter.track)) {
						videoTracks.addTrack(videoAdapter.track)
						videoAdapter.isAvailable = true
					}
					// The group is refreshed on every call so the adapter sees the latest
					// selection state.
					videoAdapter.trackGroup = group
				}

				C.TRACK_TYPE_AUDIO -> {
					val audioAdapter = audioTrackMap.getOrPut(group.mediaTrackGroup) {
						AudioTrackAdapter(this, group)
					}
					if (!audioTracks.containsTrack(audioAdapter.track)) {
						audioTracks.addTrack(audioAdapter.track)
						audioAdapter.isAvailable = true
					}
					audioAdapter.trackGroup = group
				}

				// custom chapter and thumbnail track types are handled as text
				10001,
				10002,
				C.TRACK_TYPE_TEXT -> {
					// Each format index in a text group becomes its own text track.
					for (i in 0 until group.length) {
						val id = TextTrackAdapter.extractId(group, i)
						val textTrackAdapter = textTrackMap.getOrPut(id) {
							TextTrackAdapter(this, group, i)
						}
						if (!textTracks.containsTrack(textTrackAdapter.track)) {
							textTracks.addTrack(textTrackAdapter.track)
							textTrackCueUpdater.addTrack(textTrackAdapter.track)
						}
						textTrackAdapter.trackGroup = group
					}
				}

				C.TRACK_TYPE_IMAGE -> {
					var thumbnailTrack = thumbnailTrack
					// The thumbnail track is created once, shown by default, and fed the current
					// window.
					if (thumbnailTrack == null) {
						thumbnailTrack = ThumbnailTrackAdapter(group)
						this.thumbnailTrack = thumbnailTrack
						thumbnailTrack.mode = TextTrackMode.SHOWING
					}
					if (!textTracks.containsTrack(thumbnailTrack.track)) {
						textTracks.addTrack(thumbnailTrack.track)
						textTrackCueUpdater.addTrack(thumbnailTrack.track)
					}
					thumbnailTrack.handleTimeLineUpdate(window)
				}

				C.TRACK_TYPE_METADATA -> {
					// The type comes from the first format's sample MIME type; unknown types skip
					// the group.
					val type = group.getTrackFormat(0).sampleMimeType?.let {
						when (it) {
							MimeTypes.APPLICATION_ID3 -> TextTrackType.ID3
							MimeTypes.APPLICATION_EMSG -> TextTrackType.EMSG
							"application/timecode" -> TextTrackType.TIMECODE
							else -> null
						}
					} ?: continue
					var metadataTrack = metadataTrackMap[type]
					if (metadataTrack == null) {
						val createdTrack = when (type) {
							TextTrackType.ID3 -> Id3TextTrack(this, group)
							TextTrackType.EMSG -> EmsgTextTrack(this, group)
							TextTrackType.TIMECODE -> TimecodeTextTrack(this, group)
							else -> continue
						}
						textTracks.addTrack(createdTrack.track)
						textTrackCueUpdater.addTrack(createdTrack.track)
						metadataTrackMap[type] = createdTrack
						metadataTrack = createdTrack
					}
					metadataTrack.updateTrackGroup(group)
				}
			}
		}
		// An empty Tracks leaves hasTracks unchanged.
		if (!tracks.isEmpty) {
			hasTracks = true
			updateReadyState()
		}
	}

	fun updatePausedState() {
		val newState = isPaused
		// Events fire only on a change. On becoming unpaused, Waiting also fires if the player is
		// not yet actually playing, for example while buffering or with a deferred play.
		if (lastPaused != newState) {
			lastPaused = newState
			if (lastPaused) {
				dispatchEvent(PauseEventImpl(Date(), currentTime))
			} else {
				dispatchEvent(PlayEventImpl(Date(), currentTime))
				if (!isPaused && !isEnded && exoplayer.playerError == null && !exoplayer.isPlaying) {
					bandwidthMeter.reset()
					dispatchEvent(WaitingEventImpl(Date(), currentTime))
				}
			}
		}
	}

	internal fun updatePreload() {
		source ?: return
		// NONE does nothing and METADATA prepares. AUTO also enables rendering, but only once the
		// duration is finite: a NaN duration prepares only, and when the timeline later reports
		// 120 s, updateSeekableRange calls this again and rendering turns on.
		when (preload) {
			PreloadType.NONE -> {}
			PreloadType.METADATA -> {
				prepareIfNeeded()
			}

			PreloadType.AUTO -> {
				val duration = duration
				if (abs(duration).isFinite()) {
					if (!renderingEnabled) {
						enableRenderingRequested = true
						try {
							pendingTrackSelectionMutations++
							renderingEnabled = true
						} finally {
							pendingTrackSelectionMutations--
							updateTrackSelection()
						}
					}
					prepareIfNeeded()
					return
				}
				prepareIfNeeded()
			}
		}
	}

	fun prepareIfNeeded() {
		// Prepares only from the idle state with a source, so LoadStart fires once per
		// preparation.
		if (source != null && exoplayer.playbackState == Player.STATE_IDLE) {
			exoplayer.prepare()
			dispatchEvent(LoadStartEventImpl(PlayerEventTypes.LOADSTART, Date()))
		}
	}

	internal fun mutateTrackSelection(block: () -> Unit) {
		// Same batching as executeTracked: the rebuild happens once, when the outermost batch
		// ends.
		try {
			pendingTrackSelectionMutations++
			block()
		} finally {
			pendingTrackSelectionMutations--
			updateTrackSelection()
		}
	}

	private fun startSeeking() {
		// only dispatch seeking when not already seeking to the same time
		val currentTime = this.currentTime
		// A repeated seek to the same time while already seeking is skipped.
		if (seeking && lastSeekTime == currentTime) {
			return
		}
		// The played range is closed before seeking starts, and lastSeekTime becomes the target,
		// so the next range starts there.
		_played = computePlayedRanges(exoplayer.isPlaying)
		seeking = true
		lastSeekTime = currentTime
		dispatchEvent(SeekingEventImpl(Date(), currentTime))
	}

	/**
	 * Set only by updateSeekableRange and reset.
	 */
	override val seekable: TimeRangesImpl
		get() = _seekable
}
