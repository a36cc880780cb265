package com.valsafen.android.internal.subtitles.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.accessibility.CaptioningManager
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.jvm.JvmStatic

/**
 * Snapshot of a system caption style; each *Set flag records whether the user chose that color or
 * it fell back to the default.
 */
internal data class CaptionStyleCompat(
    val foregroundColor : Int,
    val foregroundColorSet : Boolean,
    val backgroundColor : Int,
    val backgroundColorSet : Boolean,
    val windowColor : Int,
    @EdgeType val edgeType : Int,
    val edgeColor : Int,
    val typeface : Typeface?,
) {
    companion object {
        /**
         * Defaults used when the system style leaves a value unset: white text on black,
         * transparent window, no edge, white edge color, no typeface.
         */
        @Suppress("DEPRECATION")
        private val DEFAULT = CaptionStyleCompat(
            Color.WHITE,
            false,
            Color.BLACK,
            false,
            Color.TRANSPARENT,
            EDGE_TYPE_NONE,
            Color.WHITE,
            null
        )

        const val USE_TRACK_COLOR_SETTINGS = 1

        /**
         * Edge type indicating subtitles with no per-character edge effect which are rendered as they are
         * without any modification.
         */
        const val EDGE_TYPE_NONE = 0

        /**
         * Edge type indicating subtitles with a uniform outline effect around each character.
         */
        const val EDGE_TYPE_OUTLINE = 1

        /**
         * Edge type indicating subtitles with a drop-shadow effect applied to each character.
         */
        const val EDGE_TYPE_DROP_SHADOW = 2

        /**
         * Edge type indicating subtitles with a raised bevel effect applied to each character.
         */
        const val EDGE_TYPE_RAISED = 3

        /**
         * Edge type indicating subtitles with a depressed bevel effect applied to each character.
         */
        const val EDGE_TYPE_DEPRESSED = 4

        /**
         * Returns a [CaptionStyleCompat] based on the values of a [CaptioningManager.CaptionStyle].
         * Values that are not set in the given style are taken from the default style.
         *
         * @param captionStyle A [android.view.accessibility.CaptioningManager.CaptionStyle].
         * @return A [CaptionStyleCompat] with the same values as `captionStyle`.
         */
        @JvmStatic
        fun createFromCaptionStyle(captionStyle: CaptioningManager.CaptionStyle): CaptionStyleCompat {
            // Each value falls back to DEFAULT when the style reports it unset; only foreground
            // and background keep whether they were set.
            return CaptionStyleCompat(
                if (captionStyle.hasForegroundColor()) captionStyle.foregroundColor else DEFAULT.foregroundColor,
                captionStyle.hasForegroundColor(),
                if (captionStyle.hasBackgroundColor()) captionStyle.backgroundColor else DEFAULT.backgroundColor,
                captionStyle.hasBackgroundColor(),
                if (captionStyle.hasWindowColor()) captionStyle.windowColor else DEFAULT.windowColor,
                if (captionStyle.hasEdgeType()) captionStyle.edgeType else DEFAULT.edgeType,
                if (captionStyle.hasEdgeColor()) captionStyle.edgeColor else DEFAULT.edgeColor,
                captionStyle.typeface
            )
        }

        /**
         * Returns the default [CaptionStyleCompat] instance.
         */
        @JvmStatic
        fun getDefault(): CaptionStyleCompat {
            return DEFAULT
        }
    }

    /**
     * Edge types available to be used with [CaptionStyleCompat].
     */
    @MustBeDocumented
    @Retention(AnnotationRetention.SOURCE)
    annotation class EdgeType


}
