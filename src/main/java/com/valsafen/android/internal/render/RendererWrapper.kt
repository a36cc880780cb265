/*
 * Wraps a BaseRenderer and forwards each overridden Renderer call to it unchanged, while any
 * RendererCapabilities member not written out here comes from Kotlin delegation to the same
 * object. The class is open, so a subclass can override selected calls and keep the rest
 * forwarded. The wrapper exposes itself instead of the inner renderer in two places:
 * getCapabilities returns this, and setListener rewrites the change callback. All state, such as
 * the enabled stream, position and lifecycle state, lives in the inner renderer, which the wrapper
 * never copies.
 */
package com.valsafen.android.internal.render

import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream

/**
 * A [Renderer] that delegates to the underlying [renderer].
 * Within [setListener], it will forward the current object as the [RendererCapabilities].
 */
internal open class RendererWrapper(private val renderer: BaseRenderer) : Renderer, RendererCapabilities by renderer {
  override fun supportsMixedMimeTypeAdaptation(): Int = renderer.supportsMixedMimeTypeAdaptation()

  override fun disable() = renderer.disable()

  override fun clearListener() = renderer.clearListener()

  override fun getName(): String = renderer.name

  /**
   * Returning the wrapper means capability queries such as supportsFormat reach any subclass
   * override and not the inner renderer directly.
   */
  override fun getCapabilities(): RendererCapabilities = this

  override fun getTrackType(): Int = renderer.trackType

  override fun setTimeline(timeline: Timeline) = renderer.setTimeline(timeline)

  override fun isCurrentStreamFinal(): Boolean = renderer.isCurrentStreamFinal

  /**
   * BaseRenderer yields null here while it is disabled, and the wrapper passes that through.
   */
  override fun getStream(): SampleStream? = renderer.stream

  override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) =
    renderer.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed)

  /**
   * The state comes straight from the inner renderer, so the wrapper and the inner renderer can
   * never disagree about their lifecycle state.
   */
  override fun getState(): Int = renderer.state

  override fun start() = renderer.start()

  override fun isReady(): Boolean = renderer.isReady

  override fun isEnded(): Boolean = renderer.isEnded

  override fun stop() = renderer.stop()

  override fun render(positionUs: Long, elapsedRealtimeUs: Long) =
    renderer.render(positionUs, elapsedRealtimeUs)

  /**
   * All arguments are passed through untouched, so the inner renderer sees the same offsets and
   * start positions as the player.
   */
  override fun enable(
    configuration: RendererConfiguration,
    formats: Array<out Format>,
    stream: SampleStream,
    positionUs: Long,
    joining: Boolean,
    mayRenderStartOfStream: Boolean,
    startPositionUs: Long,
    offsetUs: Long,
    mediaPeriodId: MediaSource.MediaPeriodId,
  ) = renderer.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId)

  override fun replaceStream(
    formats: Array<out Format>,
    stream: SampleStream,
    startPositionUs: Long,
    offsetUs: Long,
    mediaPeriodId: MediaSource.MediaPeriodId,
  ) = renderer.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId)

  override fun getReadingPositionUs(): Long = renderer.readingPositionUs

  override fun setCurrentStreamFinal() = renderer.setCurrentStreamFinal()

  override fun resetPosition(positionUs: Long, sampleStreamIsResetToKeyFrame: Boolean) =
    renderer.resetPosition(positionUs, sampleStreamIsResetToKeyFrame)

  override fun maybeThrowStreamError(): Unit = renderer.maybeThrowStreamError()

  override fun enableMayRenderStartOfStream() = renderer.enableMayRenderStartOfStream()

  override fun hasReadStreamToEnd(): Boolean = renderer.hasReadStreamToEnd()

  /**
   * Forwarded explicitly; a subclass can override it to change the support the player sees through
   * getCapabilities.
   */
  override fun supportsFormat(format: Format): Int = renderer.supportsFormat(format)

  override fun release() = renderer.release()

  /**
   * The inner renderer reports a change with itself as the source; the lambda drops that argument
   * and passes the wrapper, keeping listeners consistent with getCapabilities.
   */
  override fun setListener(listener: RendererCapabilities.Listener) = renderer.setListener {
    listener.onRendererCapabilitiesChanged(this)
  }

  override fun handleMessage(messageType: Int, message: Any?) = renderer.handleMessage(messageType, message)

  /**
   * When the inner renderer supplies a media clock, the player gets it through the wrapper, so
   * playback timing still uses it.
   */
  override fun getMediaClock(): MediaClock? = renderer.mediaClock

  override fun getDurationToProgressUs(positionUs: Long, elapsedRealtimeUs: Long): Long =
    renderer.getDurationToProgressUs(positionUs, elapsedRealtimeUs)

  /**
   * The index goes through unchanged, so the inner renderer holds the same index the player gave
   * the wrapper.
   */
  override fun init(index: Int, playerId: PlayerId, clock: Clock) = renderer.init(index, playerId, clock)

  override fun reset() = renderer.reset()

}
