/*
 * Builds Media3 CEA-608 and CEA-708 caption decoders from a track format's sample MIME type.
 * supportsFormat accepts exactly the types that createDecoder handles, and createDecoder throws
 * for any other type.
 */
package com.valsafen.android.internal.render

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.extractor.text.SubtitleDecoder
import androidx.media3.extractor.text.cea.Cea608Decoder
import androidx.media3.extractor.text.cea.Cea708Decoder

object CeaSubtitleDecoderFactory: SubtitleDecoderFactory {

  override fun createDecoder(format: Format): SubtitleDecoder {
    return when (format.sampleMimeType) {
      // The plain and MP4-wrapped 608 types share one decoder. The non-null assertion holds
      // because the MIME type has just matched a constant, and the accessibility channel selects
      // which caption channel is decoded.
      MimeTypes.APPLICATION_CEA608,
      MimeTypes.APPLICATION_MP4CEA608 -> Cea608Decoder(
        /* mimeType= */ format.sampleMimeType!!,
        /* accessibilityChannel= */ format.accessibilityChannel,
        /* validDataChannelTimeoutMs= */ 16000L
      )
      MimeTypes.APPLICATION_CEA708 -> Cea708Decoder(
        format.accessibilityChannel,
        format.initializationData
      )
      else -> throw IllegalArgumentException("Attempted to create decoder for unsupported MIME type: ${format.sampleMimeType}")
    }
  }

  /**
   * Keep this list in step with createDecoder: a type accepted here but missing there would make
   * createDecoder throw IllegalArgumentException.
   */
  override fun supportsFormat(format: Format): Boolean {
    return when(format.sampleMimeType) {
      MimeTypes.APPLICATION_CEA608,
      MimeTypes.APPLICATION_MP4CEA608 -> true
      MimeTypes.APPLICATION_CEA708 -> true
      else -> false
    }
  }

}
