/*
 * Extends the Media3 MediaCodec audio renderer so that a missing decryption key pauses audio
 * rendering instead of failing playback. The lifecycle callbacks keep a DrmStallTracker up to
 * date. render catches no-key crypto errors and starts a stall, isReady and render check the
 * tracker on every pass, and supportsFormat reports formats the tracker flags as missing a key as
 * having unsupported DRM.
 */
package com.valsafen.android.internal.render

import android.content.Context
import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.LoudnessCodecController
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.internal.drm.DrmStallTracker
import com.valsafen.android.internal.drm.KeyStatusTracker
import com.valsafen.android.internal.drm.RendererDrmUtils

/**
 * A [MediaCodecAudioRenderer] that uses a [DrmStallTracker] to stall rendering while a
 * decryption key is missing, and reports formats with a missing key as having unsupported DRM.
 */
internal class DrmAwareAudioRenderer(
  context: Context,
  codecAdapterFactory: MediaCodecAdapter.Factory = MediaCodecAdapter.Factory.getDefault(context),
  mediaCodecSelector: MediaCodecSelector,
  enableDecoderFallback: Boolean = false,
  eventHandler: Handler?,
  eventListener: AudioRendererEventListener?,
  audioSink: AudioSink,
  loudnessCodecController: LoudnessCodecController? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) null else LoudnessCodecController(),
  keyStatusManager: KeyStatusTracker
) : MediaCodecAudioRenderer(
  context,
  codecAdapterFactory,
  mediaCodecSelector,
  enableDecoderFallback,
  eventHandler,
  eventListener,
  audioSink,
  loudnessCodecController
 ) {

  /**
   * Created during construction with this renderer's track type, so it is bound to audio; all
   * stall state for the renderer lives here.
   */
  private val missingKeyHandler = DrmStallTracker(getTrackType(), keyStatusManager)

  override fun isReady(): Boolean {
    // Reports not ready while the tracker is stalling, even if the base renderer itself is ready.
    return super.isReady() && !missingKeyHandler.isStalling(clock)
  }

  override fun onInputFormatChanged(formatHolder: FormatHolder): DecoderReuseEvaluation? {
    val decoderReuseEvaluation = super.onInputFormatChanged(formatHolder)
    // The tracker sees the new DRM session only after the base class has processed the format
    // change and produced its reuse evaluation.
    missingKeyHandler.onInputFormatChanged(formatHolder.drmSession)
    return decoderReuseEvaluation
  }

  override fun onReset() {
    // Stall state is cleared before the base reset runs.
    missingKeyHandler.onReset()
    super.onReset()
  }

  override fun onStreamChanged(
    formats: Array<Format>,
    startPositionUs: Long,
    offsetUs: Long,
    mediaPeriodId: MediaSource.MediaPeriodId
  ) {
    // The tracker is notified before the base class handles the new stream.
    missingKeyHandler.onStreamChanged()
    super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
  }

  override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
    // Do not render while stalling for a missing key
    if (missingKeyHandler.isStalling(elapsedRealtimeUs)) return
    try {
      super.render(positionUs, elapsedRealtimeUs)
    } catch (e: ExoPlaybackException) {
      val cryptoException = e.cause
      // A stall starts only when the direct cause is a MediaCodec CryptoException with
      // ERROR_NO_KEY. The current codec input format and time go to the tracker, capabilities are
      // re-reported so supportsFormat can mark the format, and the exception is swallowed; any
      // other exception is rethrown.
      if (cryptoException is MediaCodec.CryptoException && cryptoException.errorCode == MediaCodec.CryptoException.ERROR_NO_KEY) {
        missingKeyHandler.maybeStartStallingForMissingKey(codecInputFormat, elapsedRealtimeUs, e)
        onRendererCapabilitiesChanged()
        return
      }
      throw e
    }
  }

  override fun supportsFormat(
    mediaCodecSelector: MediaCodecSelector,
    format: Format
  ): Int {
    var supportsFormat = super.supportsFormat(mediaCodecSelector, format)
    // Only a format that the base renderer supports (with exceeded capabilities allowed) and that
    // the tracker flags as missing a key gets its capability flags copied with DRM marked
    // unsupported. All other results pass through unchanged.
    if (RendererCapabilities.isFormatSupported(
        supportsFormat,
        /* allowExceedsCapabilities = */ true
      ) && missingKeyHandler.isFormatWithMissingKey(format)) {
      supportsFormat =
          RendererDrmUtils.copyCapabilitiesWithUnsupportedDrm(supportsFormat)
    }
    return supportsFormat
  }

}
