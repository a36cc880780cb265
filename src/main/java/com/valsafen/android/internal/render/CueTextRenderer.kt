package com.valsafen.android.internal.render

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer

/**
 * Wraps a [TextRenderer] that decodes captions with [CeaSubtitleDecoderFactory].
 *
 * @property output An [TextOutput] to receive text events.
 * @property outputLooper The [Looper] on which `output` will be called.
 */
internal class CueTextRenderer(output: TextOutput, outputLooper: Looper): RendererWrapper(
  TextRenderer(output, outputLooper, CeaSubtitleDecoderFactory)
) {

  override fun supportsFormat(format: Format): Int {
    // Pre-parsed media3 cues are declined so a different renderer can handle them; this one only
    // decodes CEA-608 and CEA-708.
    if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
      // Report the pre-parsed cue format as an unsupported subtype
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
    } else {
      // Use default implementation
      return super.supportsFormat(format)
    }
  }

}
