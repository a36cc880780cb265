/*
 * Keeps the caption style of a SubtitleView in step with two sources: user settings held in a
 * MutableCaptionStyle and, when the config asks for it, the system caption style. Setters write
 * only to the user settings. applyStyle merges both sources into one snapshot, with system values
 * filling what the user left unset, and pushes that snapshot to the view only when it differs from
 * the last one. Getters read that stored snapshot and substitute defaults for unset values, so
 * they reflect the last applyStyle call, not pending writes.
 */
package com.valsafen.android.internal.player.track.texttrack

import android.content.Context
import android.graphics.Typeface
import android.view.accessibility.CaptioningManager
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.EdgeType
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.FontFamily
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.FontStyle
import com.valsafen.android.internal.subtitles.ui.CaptionStyleCompat
import com.valsafen.android.internal.subtitles.ui.SubtitleView

/**
 * Implementation of [TextTrackStyle].
 * Has two sources for the text configuration:
 * - The user configuration set through this API
 * - Optionally, the system caption style
 * Values missing from the user configuration fall back to the system caption style.
 */
class TextTrackStyleImpl internal constructor(
    private val subtitleView: SubtitleView,
    private val userCaptionStyleInfo: MutableCaptionStyle,
    private val systemCaptionStyleInfo: SystemCaptionStyleInfo?
) : TextTrackStyle {

    /**
     * Merged style last pushed to the view; it starts as EMPTY, and every getter and margin setter
     * reads from it.
     */
    private var lastKnownTextTrackStyleSnapshot: TextTrackStyleSnapshot = TextTrackStyleSnapshot.EMPTY

    init {
        // A style change in either source reruns applyStyle; both listeners are installed before
        // the first applyStyle call.
        userCaptionStyleInfo.onCaptionStyleChangedListener = {
            applyStyle()
        }
        systemCaptionStyleInfo?.onCaptionStyleChangedListener = {
            applyStyle()
        }
        // If the merged style is itself EMPTY, it matches the initial snapshot, so this call
        // leaves the view untouched.
        applyStyle()
    }

    fun destroy() {
        // Only the system source is released; the user settings keep their listener.
        systemCaptionStyleInfo?.destroy()
    }

    /**
     * The view is reset at once, then the merged style is applied again from a cleared snapshot.
     */
    override fun reset() {
        // The view goes back to the default style first, so nothing set earlier lingers on it.
        subtitleView.style = CaptionStyleCompat.getDefault()
        userCaptionStyleInfo.reset()
        // Clearing the snapshot is required: otherwise, if the merged style after reset equals the
        // old one, applyStyle would return early and leave the view on the default style.
        lastKnownTextTrackStyleSnapshot = TextTrackStyleSnapshot.EMPTY
        applyStyle()
    }

    /**
     * Unset colors fall back to the default caption style's colors.
     */
    override fun getBackgroundColor(): Int =
        lastKnownTextTrackStyleSnapshot.backgroundColor ?: DEFAULT_STYLE.backgroundColor

    override fun getEdgeColor(): Int = lastKnownTextTrackStyleSnapshot.edgeColor ?: DEFAULT_STYLE.edgeColor

    /**
     * An unset edge type means no edge, and an unset font style means normal.
     */
    override fun getEdgeType(): EdgeType =
        lastKnownTextTrackStyleSnapshot.edgeType ?: EdgeType.EDGE_TYPE_NONE

    override fun getFont(): Typeface? =
        lastKnownTextTrackStyleSnapshot.font?.typeface

    override fun getFontColor(): Int = lastKnownTextTrackStyleSnapshot.fontColor ?: DEFAULT_STYLE.foregroundColor

    override fun getFontFamily(): FontFamily? =
        lastKnownTextTrackStyleSnapshot.font?.fontFamily

    /**
     * Only a font set from a file has a file path; any other font spec gives null.
     */
    override fun getFontFile(): String? = (lastKnownTextTrackStyleSnapshot.font as? FontSpec.FileFont)?.fontFile

    /**
     * An unset size means 100, which is unscaled text; sizes set through setFontSize lie between
     * 50 and 300.
     */
    override fun getFontSize(): Int {
        if (lastKnownTextTrackStyleSnapshot.fontSize == null) {
            return 100
        }
        return lastKnownTextTrackStyleSnapshot.fontSize!!
    }

    override fun getFontStyle(): FontStyle =
        lastKnownTextTrackStyleSnapshot.font?.fontStyle
            ?: FontStyle.NORMAL

    override fun getMarginBottom(): Int = lastKnownTextTrackStyleSnapshot.margins.bottom

    override fun getMarginLeft(): Int = lastKnownTextTrackStyleSnapshot.margins.left

    override fun getMarginRight(): Int = lastKnownTextTrackStyleSnapshot.margins.right

    override fun getMarginTop(): Int = lastKnownTextTrackStyleSnapshot.margins.top

    override fun getWindowColor(): Int = lastKnownTextTrackStyleSnapshot.windowColor ?: DEFAULT_STYLE.windowColor

    /**
     * Setters store into the user settings only; the view and the getters change once applyStyle
     * runs.
     */
    override fun setBackgroundColor(color: Int) {
        userCaptionStyleInfo.backgroundColor = color
    }

    override fun setEdgeColor(color: Int) {
        userCaptionStyleInfo.edgeColor = color
    }

    override fun setEdgeType(type: EdgeType) {
        userCaptionStyleInfo.edgeType = type
    }

    override fun setFont(font: Typeface?) {
        // A null typeface clears the user font, leaving the font to the system style if one is
        // merged in.
        val maybeFontSpec: FontSpec? = font?.let {
            FontSpec.from(font)
        }
        userCaptionStyleInfo.font = maybeFontSpec
    }

    override fun setFontColor(color: Int) {
        userCaptionStyleInfo.fontColor = color
    }

    override fun setFont(fontFamily: FontFamily?, fontStyle: FontStyle) {
        val fontSpec = FontSpec.from(fontFamily, fontStyle)
        userCaptionStyleInfo.font = fontSpec
    }

    override fun setFont(fontFile: String, fontStyle: FontStyle) {
        val fontSpec = FontSpec.from(fontFile, fontStyle)
        userCaptionStyleInfo.font = fontSpec
    }

    override fun setFontSize(fraction: Int) {
        // Out-of-range fractions are clamped; for example, 20 becomes 50 and 400 becomes 300.
        userCaptionStyleInfo.fontSize = fraction.coerceIn(50, 300)
    }

    override fun setMarginBottom(marginBottom: Int) {
        // The other three sides are copied from the merged snapshot, so sides that came from the
        // system style become user values. For example, a snapshot of (0, 10, 0, 20) followed by
        // setMarginBottom(150) stores (0, 10, 0, 100).
        val newMargins = lastKnownTextTrackStyleSnapshot.margins.copy(bottom = marginBottom.coerceIn(0, 100))
        userCaptionStyleInfo.margins = newMargins
    }

    override fun setMarginLeft(marginLeft: Int) {
        val newMargins = lastKnownTextTrackStyleSnapshot.margins.copy(left = marginLeft.coerceIn(0, 100))
        userCaptionStyleInfo.margins = newMargins
    }

    override fun setMarginRight(marginRight: Int) {
        val newMargins = lastKnownTextTrackStyleSnapshot.margins.copy(right = marginRight.coerceIn(0, 100))
        userCaptionStyleInfo.margins = newMargins
    }

    override fun setMarginTop(marginTop: Int) {
        val newMargins = lastKnownTextTrackStyleSnapshot.margins.copy(top = marginTop.coerceIn(0, 100))
        userCaptionStyleInfo.margins = newMargins
    }

    override fun setWindowColor(color: Int) {
        userCaptionStyleInfo.windowColor = color
    }

    /**
     * Runs as the callback of both sources and after reset, and can also be called directly.
     */
    fun applyStyle() {
        val userCaptionStyle = userCaptionStyleInfo.asSnapshot()
        val systemCaptionStyle = systemCaptionStyleInfo?.let {
            it.asSnapshot()
        }
        // With no system style, the user snapshot is used as is, and unset values fall to the
        // getters' defaults.
        val newTextTrackStyleSnapshot = if (systemCaptionStyle == null) {
            // we only have the user config
            userCaptionStyle
        } else {
            // we have both the user config and the system config,
            // the system config fills in what the user config lacks
            userCaptionStyle.combineWithFallback(systemCaptionStyle)
        }
        // An unchanged merged style leaves the view alone, even when a source reports a change.
        if (lastKnownTextTrackStyleSnapshot == newTextTrackStyleSnapshot) {
            return
        }
        // The Set flags record whether either source chose a color, because the getters fill unset
        // colors with defaults. Font size is applied as a scale; for example, 150 gives 1.5.
        lastKnownTextTrackStyleSnapshot = newTextTrackStyleSnapshot
        // update the subtitle view
        // font colors
        subtitleView.style = subtitleView.style.copy(
            foregroundColor = getFontColor(),
            foregroundColorSet = lastKnownTextTrackStyleSnapshot.fontColor != null,
            backgroundColor = getBackgroundColor(),
            backgroundColorSet = lastKnownTextTrackStyleSnapshot.backgroundColor != null,
            windowColor = getWindowColor(),
            edgeType = getEdgeTypeValue(getEdgeType()),
            edgeColor = getEdgeColor(),
            typeface = font
        )
        // font size
        subtitleView.setScale(getFontSize() / 100f)
        // margins
        subtitleView.setTextMargins(
            leftMargin = getMarginLeft(),
            rightMargin = getMarginRight(),
            topMargin = getMarginTop(),
            bottomMargin = getMarginBottom()
        )
    }

    companion object {

        @JvmStatic
        fun create(
            context: Context,
            config: ValsaFenConfig,
            subtitleView: SubtitleView,
        ): TextTrackStyleImpl {
            val mutableCaptionStyle = MutableCaptionStyle()
            // When useSystemCaptionStyle is on, the CaptioningManager service must exist; a null
            // service throws here.
            val systemCaptionStyleInfo = if (config.useSystemCaptionStyle) {
                val captioningManager: CaptioningManager = context.getSystemService(CaptioningManager::class.java)!!
                SystemCaptionStyleInfo(captioningManager)
            } else {
                // system caption style not requested
                null
            }
            // Each style gets a new MutableCaptionStyle of its own.
            return TextTrackStyleImpl(
                subtitleView = subtitleView,
                userCaptionStyleInfo = mutableCaptionStyle,
                systemCaptionStyleInfo = systemCaptionStyleInfo
            )
        }
    }
}
