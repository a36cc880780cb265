package com.valsafen.android.api.player.track.texttrack.id3

import com.valsafen.android.internal.player.track.texttrack.id3.YospaceId3Ids

/**
 * Represents a metadata frame.
 */
abstract class ID3Frame(
    /**
     * Gives frame id in human-readable textual format.
     */
    val id: String
) {
    /**
     * Text information frame.
     */
    class Text(
        id: String,
        /**
         * Optional text value descriptor.
         */
        val description: String?,
        /**
         * Information frame details, without optional description(s).
         */
        val text: String
    ): ID3Frame(id) {
        /**
         * An ID3v2.2 frame id has three characters and a v2.3/v2.4 id has four. Any id of another
         * length, or one not starting with 'T', throws IllegalArgumentException while the object
         * is being built.
         */
        init {
            require(id.length == 3 || id.length == 4)
            require(id.startsWith('T'))
        }
    }

    /**
     * URL link frame.
     */
    class Url internal constructor(
        id: String,
        /**
         * Optional URL value descriptor.
         */
        val description: String?,
        /**
         * URL link details, without optional description(s).
         */
        val url: String
    ): ID3Frame(id) {
        /**
         * URL link frame ids are the 'W' family. The same length rule applies as for text frames,
         * so "WXXX" and "WXX" are accepted and "TXXX" is rejected.
         */
        init {
            require(id.length == 3 || id.length == 4)
            require(id.startsWith('W'))
        }
    }

    /**
     * Private frame.
     */
    class Private(
        /**
         * Identifies the owner of the frame, typically a URL containing an email address.
         */
        val ownerIdentifier: String,
        /**
         * The frame data, formatted according to the owner.
         */
        val data: ByteArray
    ): ID3Frame("PRIV")

    /**
     * Comment frame.
     *
     * @property language Three-letter code indicating the language used for the `text` field.
     * @property description Short content-describing text written in the language indicated by the
     * `language` field.
     * @property text Subject matter-describing text written in the language indicated by the
     * `language` field.
     */
    class Comments(
        id: String = "COMM",
        val language: String,
        val description: String,
        val text: String,
    ): ID3Frame(id) {
        /**
         * Only the v2.3/v2.4 id "COMM" and the three-letter v2.2 form "COM" are accepted. Anything
         * else throws IllegalArgumentException.
         */
        init {
            require(id == "COMM" || id == "COM")
        }
    }

    /**
     * Attached picture frame.
     */
    class AttachedPicture(
        id: String = "APIC",
        /**
         * MimeType of the picture.
         */
        val mimeType: String,
        /**
         * Type of the picture; for supported types consult ID3 documentation.
         */
        val pictureType: Byte,
        /**
         * Textual description of the picture.
         */
        val description: String,
        /**
         * Payload of the binary image data.
         */
        val data: ByteArray
    ): ID3Frame(id) {
        /**
         * Both the four-letter and three-letter attached-picture ids are accepted, so frames
         * parsed from either tag version can use this class.
         */
        init {
            require(id == "APIC" || id == "PIC")
        }

        /**
         * URL of the image, when the payload of this byte array is interpreted a UTF-8 encoded
         * [String] holding the URL address, or null if this is not applicable.
         */
        val url: String?
            // The MIME type "-->" marks that the data holds a URL instead of binary image data.
            get() = if (mimeType == "-->") data.decodeToString() else null
    }

    /**
     * General Encapsulated Object.
     */
    class GeneralEncapsulatedObject(
        id: String = "GEOB",
        /**
         * MIME type of the payload.
         */
        val mimeType: String,
        /**
         * File name of the original entity.
         */
        val fileName: String,
        /**
         * Textual description of the payload.
         */
        val description: String,
        /**
         * Payload of the encapsulated data.
         */
        val data: ByteArray
    ): ID3Frame(id) {
        /**
         * Both the four-letter and three-letter general encapsulated object ids are accepted. The
         * default id "GEOB" always passes this check.
         */
        init {
            require(id == "GEOB" || id == "GEO")
        }
    }

    /**
     * Chapter information frame.
     */
    class Chapter internal constructor(
        /**
         * Element ID, uniquely identifying the frame.
         */
        val elementId: String,
        /**
         * Start position in the chapter, in milliseconds.
         */
        val startTimeMs: Int,
        /**
         * End position in the chapter, in milliseconds.
         */
        val endTimeMs: Int,
        /**
         * Start position in the chapter, in bytes; or null if not applicable.
         */
        val startOffset: Long?,
        /**
         * End position in the chapter, in bytes; or null if not applicable.
         */
        val endOffset: Long?,
        /**
         * Sub-frames belonging to this chapter.
         */
        val subFrames: List<ID3Frame>
    ): ID3Frame("CHAP")

    /**
     * Table of contents frame.
     */
    class ChapterToc internal constructor(
        /**
         * Element ID, uniquely identifying the frame.
         */
        val elementId: String,
        /**
         * Whether it is a top-level table of contents; otherwise it is a child sub-frame.
         */
        val isTopLevel: Boolean,
        /**
         * Whether child frames are ordered.
         */
        val isOrdered: Boolean,
        /**
         * Child frames, given by their element IDs.
         */
        val children: List<String>,
        /**
         * Sub-frames.
         */
        val subFrames: List<ID3Frame>
    ): ID3Frame("CTOC")

    /**
     * Yospace metadata frame.
     */
    class Yospace(
        /**
         * Id of the frame.
         */
        id: String,
        /**
         * Content of the frame.
         */
        val text: String
    ): ID3Frame(id) {
        /**
         * Whether an id is accepted depends entirely on isYospaceId3Id. An id that fails that
         * check throws IllegalArgumentException here.
         */
        init {
            require(YospaceId3Ids.isYospaceId3Id(id))
        }
    }

    /**
     * A frame which could not be decoded.
     */
    class Unknown internal constructor(
        /**
         * Frame id of the undecoded frame.
         */
        id: String,
        /**
         * Data containing information on the undecoded frame.
         */
        val data: ByteArray
    ): ID3Frame(id)
}
