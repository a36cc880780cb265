/*
 * Adds decoding for the application/timecode metadata MIME type through TextMetadataDecoder. Every
 * other format goes to Media3's default metadata decoder factory, both for building a decoder and
 * for support checks.
 */
package com.valsafen.android.internal.render

import androidx.media3.common.Format
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.extractor.metadata.MetadataDecoder

class TimecodeMetadataDecoderFactory : MetadataDecoderFactory {

  private val defaultFactory: MetadataDecoderFactory = MetadataDecoderFactory.DEFAULT

  override fun createDecoder(format: Format): MetadataDecoder {
    return when (format.sampleMimeType) {
      "application/timecode" -> TextMetadataDecoder()
      else -> defaultFactory.createDecoder(format)
    }
  }

  /**
   * Uses the same dispatch as createDecoder, so the support answer matches the decoder that would
   * be built.
   */
  override fun supportsFormat(format: Format): Boolean {
    return when (format.sampleMimeType) {
      "application/timecode" -> true
      else -> defaultFactory.supportsFormat(format)
    }
  }

}
