/*
 * Converts media3 ID3 frames into the public ID3Frame model through one extension function that
 * switches on the concrete frame type. Chapter and chapter table-of-contents frames convert their
 * sub-frames recursively with the same function, dropping any that return null. Internal frames,
 * MLLT frames and any unmatched frame type return null, so callers must handle a null result.
 */
package com.valsafen.android.internal.metadata.id3

import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.ChapterFrame
import androidx.media3.extractor.metadata.id3.ChapterTocFrame
import androidx.media3.extractor.metadata.id3.CommentFrame
import androidx.media3.extractor.metadata.id3.GeobFrame
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.metadata.id3.InternalFrame
import androidx.media3.extractor.metadata.id3.MlltFrame
import androidx.media3.extractor.metadata.id3.PrivFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame

import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.texttrack.id3.YospaceId3Ids

/**
 * Chapter start and end offsets equal to -1 become null rather than being passed on, and a text
 * information frame keeps only the first entry of its values, so any further values are lost.
 */
internal fun Id3Frame.toTheo(): ID3Frame? = when (this) {
    is ApicFrame -> ID3Frame.AttachedPicture(
        id = id,
        mimeType = mimeType,
        pictureType = pictureType.toByte(),
        description = description ?: "",
        data = pictureData
    )

    is BinaryFrame -> if (YospaceId3Ids.isYospaceId3Id(id)) {
        // Binary frames whose id the Yospace check accepts have their payload decoded as UTF-8
        // text; decodeToString replaces malformed byte sequences instead of throwing.
        ID3Frame.Yospace(id, data.decodeToString())
    } else {
        // Every other binary frame keeps its raw bytes, tagged with its frame id.
        ID3Frame.Unknown(id, data)
    }

    is ChapterFrame -> ID3Frame.Chapter(
        elementId = chapterId,
        startTimeMs = startTimeMs,
        endTimeMs = endTimeMs,
        startOffset = if (startOffset == -1L) null else startOffset,
        endOffset = if (endOffset == -1L) null else endOffset,
        subFrames = (0 until subFrameCount).mapNotNull { getSubFrame(it).toTheo() }
    )

    is ChapterTocFrame -> ID3Frame.ChapterToc(
        elementId = elementId,
        isTopLevel = isRoot,
        isOrdered = isOrdered,
        children = children.toList(),
        subFrames = (0 until subFrameCount).mapNotNull { getSubFrame(it).toTheo() }
    )

    is CommentFrame -> ID3Frame.Comments(
        id = id,
        language = language,
        description = description,
        text = text
    )

    is GeobFrame -> ID3Frame.GeneralEncapsulatedObject(
        id = id,
        mimeType = mimeType,
        fileName = filename,
        description = description,
        data = data
    )

    is InternalFrame -> null

    is MlltFrame -> null

    is PrivFrame -> ID3Frame.Private(
        ownerIdentifier = owner,
        data = privateData
    )

    is TextInformationFrame -> ID3Frame.Text(
        id = id,
        description = description,
        text = values[0]
    )

    is UrlLinkFrame -> ID3Frame.Url(
        id = id,
        description = description,
        url = url
    )

    else -> null
}
