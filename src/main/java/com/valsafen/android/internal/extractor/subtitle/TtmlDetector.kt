package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.common.util.ParsableByteArray
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Utility class for detecting TTML content from text data.
 *
 * This object organizes the logic required to detect TTML content from a data stream by
 * looking for a `tt` start tag in the document.
 */
internal object TtmlDetector {
    /**
     * The maximum portion of data to be inspected.
     */
    const val maxPeekLength: Int = 16384

    /**
     * The tag whose presence marks TTML content.
     */
    private const val TAG_TT: String = "tt"

    /**
     * Detects whether the specified byte array contains TTML content.
     */
    fun isTtml(data: ParsableByteArray): Boolean {
        // Without a parser factory the content is treated as not TTML rather than failing.
        val parser = try {
            XmlPullParserFactory.newInstance().apply {
                // Namespace awareness makes the name the local part, so a prefixed tt element also
                // matches.
                setNamespaceAware(true)
            }
        } catch (_: XmlPullParserException) {
            return false
        }

        try {
            val xmlParser = parser.newPullParser()
            // Only bytes from the current position up to the limit are parsed.
            xmlParser.setInput(ByteArrayInputStream(data.data, data.position, data.limit()), null)
            var eventType = xmlParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = xmlParser.name
                // Any tt start tag anywhere in the parsed text counts, not only the root element.
                if (eventType == XmlPullParser.START_TAG && TAG_TT == name) {
                    return true
                }

                xmlParser.next()
                eventType = xmlParser.eventType
            }
        } catch (_: XmlPullParserException) {
            // Malformed or truncated XML, such as a prefix cut off at the peek limit before any tt
            // tag, is reported as not TTML.
            return false
        } catch (_: IOException) {
            return false
        }

        return false
    }
}
