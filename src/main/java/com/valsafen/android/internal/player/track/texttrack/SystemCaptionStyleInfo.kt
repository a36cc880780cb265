/*
 * Exposes the system caption preferences from CaptioningManager as CaptionStyleInfo values. A
 * property returns null when captioning is disabled or when the user style does not set it. Each
 * getter reads the manager on every access, so no values are cached. A SystemListener registered
 * at construction forwards enabled, font-scale and user-style changes to
 * onCaptionStyleChangedListener, so the holder can re-read the getters. destroy clears that
 * callback and unregisters the listener.
 */
package com.valsafen.android.internal.player.track.texttrack

import android.view.accessibility.CaptioningManager

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle

internal class SystemCaptionStyleInfo(private val captioningManager: CaptioningManager): CaptionStyleInfo {

    /**
     * Called with no arguments on any system change; the holder has to re-read the getters to
     * learn what changed.
     */
    var onCaptionStyleChangedListener: (() -> Unit)? = null

    /**
     * Margins are never taken from system settings, so this is always null.
     */
    override val margins: TextTrackMargins? = null

    private val systemListener = SystemListener()

    init {
        captioningManager.addCaptioningChangeListener(systemListener)
    }

    fun destroy() {
        onCaptionStyleChangedListener = null
        captioningManager.removeCaptioningChangeListener(systemListener)
    }

    override val backgroundColor: Int? get() {
        return if (captioningManager.isEnabled &&
            captioningManager.userStyle.hasBackgroundColor()) {
            captioningManager.userStyle.backgroundColor
        } else {
            null
        }
    }
    override val edgeColor: Int? get() {
        return if (captioningManager.isEnabled &&
            captioningManager.userStyle.hasEdgeColor()) {
            captioningManager.userStyle.edgeColor
        } else {
            null
        }
    }
    override val edgeType: TextTrackStyle.EdgeType? get() {
        return if (captioningManager.isEnabled &&
            captioningManager.userStyle.hasEdgeType()) {
            // An unrecognised platform edge-type constant falls back to EDGE_TYPE_NONE instead of
            // null, so a set but unknown value still yields a style.
            when (captioningManager.userStyle.edgeType) {
                CaptioningManager.CaptionStyle.EDGE_TYPE_NONE -> TextTrackStyle.EdgeType.EDGE_TYPE_NONE
                CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE -> TextTrackStyle.EdgeType.EDGE_TYPE_OUTLINE
                CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW -> TextTrackStyle.EdgeType.EDGE_TYPE_DROP_SHADOW
                CaptioningManager.CaptionStyle.EDGE_TYPE_RAISED -> TextTrackStyle.EdgeType.EDGE_TYPE_RAISED
                CaptioningManager.CaptionStyle.EDGE_TYPE_DEPRESSED -> TextTrackStyle.EdgeType.EDGE_TYPE_DEPRESSED
                else -> TextTrackStyle.EdgeType.EDGE_TYPE_NONE
            }
        } else {
            null
        }
    }
    override val font: FontSpec? get() {
        return if (!captioningManager.isEnabled) {
            null
        } else {
            // Unlike the other getters, this one judges presence by a null typeface rather than a
            // has-check.
            val typeface = captioningManager.userStyle.typeface
            if (typeface != null) {
                FontSpec.from(typeface)
            } else {
                null
            }
        }
    }
    override val fontColor: Int? get() {
        return if (captioningManager.isEnabled && captioningManager.userStyle.hasForegroundColor()) {
            captioningManager.userStyle.foregroundColor
        } else {
            null
        }
    }
    /**
     * Converts the scale factor to a percentage clamped to 50..300. For example, fontScale 1.5
     * gives 150, 0.25 gives 25 which is raised to 50, and 4.0 gives 400 which is capped at 300.
     */
    override val fontSize: Int? get() {
        return if (!captioningManager.isEnabled) {
            null
        } else {
            (captioningManager.fontScale*100).toInt().coerceIn(50,300)
        }
    }
    override val windowColor: Int? get() {
        return if (captioningManager.isEnabled &&
            captioningManager.userStyle.hasWindowColor()) {
            captioningManager.userStyle.windowColor
        } else {
            null
        }
    }

    /**
     * Each callback ignores its argument and only signals the change, since the getters read fresh
     * values anyway.
     */
    inner class SystemListener : CaptioningManager.CaptioningChangeListener() {
        override fun onEnabledChanged(enabled: Boolean) {
            onCaptionStyleChangedListener?.invoke()
        }

        override fun onFontScaleChanged(fontScale: Float) {
            onCaptionStyleChangedListener?.invoke()
        }

        override fun onUserStyleChanged(userStyle: CaptioningManager.CaptionStyle) {
            onCaptionStyleChangedListener?.invoke()
        }
    }
}
