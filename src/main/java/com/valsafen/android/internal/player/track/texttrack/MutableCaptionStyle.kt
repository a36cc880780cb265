/*
 * Holds an editable caption style and calls one optional callback when a property changes. Each
 * setter stores the new value and calls the callback only if the value differs from the current
 * one, so repeated assignments stay silent. reset() goes back to nulls and default margins through
 * those same setters.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle

// Mutable caption style that notifies the listener whenever one of its values changes
internal class MutableCaptionStyle : CaptionStyleInfo {

    /**
     * There is only one listener: assigning a new one replaces the old one, and null stops
     * notification. It runs after the field is updated, so it already sees the new value.
     */
    var onCaptionStyleChangedListener: (() -> Unit)? = null

    override var fontColor: Int? = null
        set(value) {
            // The == check skips writes that change nothing. For example, setting fontColor to 5
            // twice notifies once.
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var backgroundColor: Int? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var windowColor: Int? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var edgeColor: Int? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var edgeType: TextTrackStyle.EdgeType? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var font: FontSpec? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var fontSize: Int? = null
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    override var margins: TextTrackMargins = TextTrackMargins()
        set(value) {
            if (field != value) {
                field = value
                onCaptionStyleChangedListener?.invoke()
            }
        }

    // Reset the style to the initial state
    fun reset() {
        // Uses the setters, so the listener fires once for each property that actually changes, up
        // to eight times, and not at all if nothing changes.
        fontColor = null
        backgroundColor = null
        windowColor = null
        edgeColor = null
        edgeType = null
        font = null
        fontSize = null
        margins = TextTrackMargins()
    }
}
