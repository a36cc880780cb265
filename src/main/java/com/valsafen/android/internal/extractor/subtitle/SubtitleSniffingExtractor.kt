/*
 * Chooses a concrete subtitle extractor by peeking at the start of the stream, then delegates
 * every read to it. resolveExtractor tries a WebVTT header first, then a TTML tt element, then
 * SubRip. Each format is tried only when the parser factory supports it, and the first match is
 * cached for later calls. An output passed to init before the choice is made is held and handed
 * over once an extractor exists. seek needs an earlier successful sniff or read.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.webvtt.WebvttParserUtil

/**
 * @suppress
 */
@OptIn(UnstableApi::class)
internal class SubtitleSniffingExtractor(
    private val format: Format,
    private val subtitleParserFactory: SubtitleParser.Factory,
) : Extractor {

    private var extractor: Extractor? = null
    private var output: ExtractorOutput? = null

    /**
     * The buffer is sized to TtmlDetector's peek limit, so at most 16384 bytes are ever inspected;
     * the limit of 0 means it starts out holding no data.
     */
    private val buffer = ParsableByteArray(ByteArray(TtmlDetector.maxPeekLength), 0)

    private fun resolveExtractor(input: ExtractorInput): Extractor? {
        extractor?.let { return it }

        buffer.reset(0)
        // Peeking does not advance the read position, so the chosen extractor still reads from the
        // start. A stream shorter than the buffer yields fewer bytes.
        val bytesPeeked = input.peek(buffer.data, 0, buffer.capacity())
        buffer.setLimit(bytesPeeked)

        // An empty peek gives null, so sniff returns false and read fails in checkNotNull.
        if (buffer.bytesLeft() == 0) return null

        val limit = buffer.limit()

        val resolved: Extractor = run {
            // Check if the stream starts with WEBVTT header and detects it using WEBVTT extractor.
            val webVttFormat = format.buildUpon().setSampleMimeType(MimeTypes.TEXT_VTT).build()
            // A check can move the buffer position, so each check first rewinds to position 0
            // while keeping the peeked limit.
            buffer.reset(limit)
            if (subtitleParserFactory.supportsFormat(webVttFormat) && WebvttParserUtil.isWebvttHeaderLine(buffer)) {
                return@run SubtitleExtractor(subtitleParserFactory.create(webVttFormat), webVttFormat)
            }

            // Detects the stream as TTML if it contains a `tt` element using the TTML extractor.
            val ttmlFormat =
                format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_TTML).build()
            buffer.reset(limit)
            if (subtitleParserFactory.supportsFormat(ttmlFormat) && TtmlDetector.isTtml(buffer)) {
                return@run SubtitleExtractor(subtitleParserFactory.create(ttmlFormat), ttmlFormat)
            }

            // Try with SubRip.
            val srtFormat =
                format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build()
            buffer.reset(limit)
            // SubRip is picked without looking at the content, so any non-empty input that is
            // neither WebVTT nor TTML lands here when the factory supports SubRip.
            if (subtitleParserFactory.supportsFormat(srtFormat)) {
                return@run SubtitleExtractor(subtitleParserFactory.create(srtFormat), srtFormat)
            }
            null
        } ?: return null

        extractor = resolved
        // Hand over an output that was passed to init() before the extractor was known.
        output?.let {
            resolved.init(it)
            // Clearing the field drops the stored reference; any later init call goes straight to
            // the resolved extractor.
            output = null
        }
        return resolved
    }

    override fun init(output: ExtractorOutput) {
        extractor?.let {
            it.init(output)
        } ?: run {
            this.output = output
        }
    }

    override fun read(
        input: ExtractorInput,
        seekPosition: PositionHolder,
    ): Int {
        // Throws IllegalStateException when no extractor can be chosen for this input.
        return checkNotNull(resolveExtractor(input)).read(input, seekPosition)
    }

    override fun release() {
        extractor?.release()
        extractor = null
        output = null
    }

    override fun seek(
        position: Long,
        timeUs: Long,
    ) {
        // Throws IllegalStateException if sniff or read has not yet resolved an extractor.
        checkNotNull(extractor).seek(position, timeUs)
    }

    override fun sniff(input: ExtractorInput): Boolean {
        return resolveExtractor(input) != null
    }
}
