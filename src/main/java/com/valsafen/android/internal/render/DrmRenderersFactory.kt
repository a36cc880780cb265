/*
 * Overrides the renderer build hooks of DefaultRenderersFactory so that the player gets this
 * package's renderers in place of the default ones. Audio and main video renderers share the
 * keyStatusManager tracker. Text gets a single cue renderer, and metadata gets three cue-decoding
 * renderers plus five timecode renderers. Only the secondary video hook calls super, so the other
 * hooks add none of the base class's default renderers of their type.
 */
package com.valsafen.android.internal.render

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.valsafen.android.internal.drm.KeyStatusTracker
import com.valsafen.android.internal.text.CueMetadataDecoder

/**
 * A [DefaultRenderersFactory] that instantiates renderers that
 * are aware of the DRM key status.
 */
internal class DrmRenderersFactory(
  context: Context,
  private val keyStatusManager: KeyStatusTracker,
  private val outputMetadataEarly: Boolean = false,
) : DefaultRenderersFactory(context) {

  /**
   * Adds exactly one audio renderer; extensionRendererMode is ignored, so no extension audio
   * renderers are added.
   */
  override fun buildAudioRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    audioSink: AudioSink,
    eventHandler: Handler,
    eventListener: AudioRendererEventListener,
    out: ArrayList<Renderer>,
  ) {
    // codecAdapterFactory is inherited from the base factory, so codec adapter settings made on
    // this factory also reach the audio renderer.
    out.add(
      DrmAwareAudioRenderer(
        context,
        codecAdapterFactory,
        mediaCodecSelector,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        audioSink,
        keyStatusManager = keyStatusManager,
      )
    )
  }

  /**
   * The order in which renderers are appended to out is the order the player receives them: the
   * three cue renderers come first, then the timecode ones.
   */
  override fun buildMetadataRenderers(
    context: Context,
    output: MetadataOutput,
    outputLooper: Looper,
    extensionRendererMode: Int,
    out: ArrayList<Renderer>,
  ) {
    // Metadata renderers that decode text cues, one per track type
    out.add(TextMetadataRenderer(output, outputLooper, CueMetadataDecoder.CueMetadataDecoderFactory, C.TRACK_TYPE_TEXT))
    // The same cue decoder factory is given two further track type values, so each of the three
    // renderers is built for a different track type.
    out.add(TextMetadataRenderer(output, outputLooper, CueMetadataDecoder.CueMetadataDecoderFactory, 10001))
    out.add(TextMetadataRenderer(output, outputLooper, CueMetadataDecoder.CueMetadataDecoderFactory, 10002))

    // Metadata renderers using the timecode decoder
    val metadataRendererCount = 5
    // Each pass creates a new TimecodeMetadataDecoderFactory, so the five renderers share no
    // factory instance, and each receives the same outputMetadataEarly flag.
    for (i in 0 until metadataRendererCount) {
      out.add(EventMetadataRenderer(output, outputLooper, TimecodeMetadataDecoderFactory(), outputMetadataEarly))
    }
  }

  /**
   * The check compares exact classes, so a subclass of MissingKeyVideoRenderer does not match and
   * is still handed to the base implementation.
   */
  override fun buildSecondaryVideoRenderer(
    renderer: Renderer,
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
  ): Renderer? {
    // No secondary video renderer is created for a MissingKeyVideoRenderer
    if (renderer::class.java == MissingKeyVideoRenderer::class.java)
      return null
    // Every other primary renderer gets whatever secondary renderer the base factory builds,
    // possibly none.
    return super.buildSecondaryVideoRenderer(renderer, context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs)
  }

  /**
   * Only one text renderer is added, and it takes no decoder factory from this class.
   */
  override fun buildTextRenderers(
    context: Context,
    output: TextOutput,
    outputLooper: Looper,
    extensionRendererMode: Int,
    out: ArrayList<Renderer>,
  ) {
    out.add(CueTextRenderer(output, outputLooper))
  }

  override fun buildVideoRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
    out: ArrayList<Renderer>,
  ) {
    // The builder receives the shared key status tracker, and the player's codec, selector,
    // joining and event settings are copied onto it one by one.
    val builder = MissingKeyVideoRenderer.Builder(context, keyStatusManager)
    builder.setCodecAdapterFactory(codecAdapterFactory)
    builder.setMediaCodecSelector(mediaCodecSelector)
    builder.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
    builder.setEnableDecoderFallback(enableDecoderFallback)
    builder.setEventHandler(eventHandler)
    builder.setEventListener(eventListener)
    // Unlike the other builder settings, the threshold of 50 dropped frames is fixed here and not
    // taken from the method arguments.
    builder.setMaxDroppedFramesToNotify(50)
    out.add(builder.build())
  }
}
