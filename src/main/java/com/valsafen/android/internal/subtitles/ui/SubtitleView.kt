/*
 * Renders the text of all cues as one centred block. Each change of cues, scale or caption style
 * rebuilds the whole text and its look in applyStyle. Margins become padding in applyMargins,
 * which reruns on every size change because the margins are percentages of the current size. Only
 * a cue's text is used; its position and other fields are ignored.
 */
package com.valsafen.android.internal.subtitles.ui

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue

/**
 * Shows the text of the cues it is handed at the bottom of the player, in the colours, edge and
 * typeface of its caption style, its font scale and its margins (percent of the view's size).
 */
class SubtitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val textView = TextView(context)

    private var scale = 1f
    /**
     * Stored in padding order (left, top, right, bottom), not in setTextMargins' parameter order.
     */
    private var margins = intArrayOf(0, 0, 0, 0)

    var cues: List<Cue> = emptyList()
        private set

    internal var style: CaptionStyleCompat = CaptionStyleCompat.getDefault()
        set(value) {
            field = value
            applyStyle()
        }

    init {
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        textView.gravity = Gravity.CENTER
        // Applied once here so the default style shows before any cue arrives.
        applyStyle()
    }

    fun onCues(cues: List<Cue>) {
        this.cues = cues
        applyStyle()
    }

    fun setScale(scale: Float) {
        this.scale = scale
        applyStyle()
    }

    fun setTextMargins(leftMargin: Int, rightMargin: Int, topMargin: Int, bottomMargin: Int) {
        // Reordered from left, right, top, bottom. For example, 10, 10, 5, 5 on a 1000×500 view
        // gives padding of 100 left, 25 top, 100 right and 25 bottom.
        margins = intArrayOf(leftMargin, topMargin, rightMargin, bottomMargin)
        applyMargins()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMargins()
    }

    private fun applyMargins() {
        // Integer division truncates. Before layout, width and height are 0, so all padding stays
        // 0 until onSizeChanged.
        setPadding(width * margins[0] / 100, height * margins[1] / 100,
            width * margins[2] / 100, height * margins[3] / 100)
    }

    private fun applyStyle() {
        // Cues without text are skipped; an empty list gives an empty string.
        val text = SpannableString(cues.mapNotNull { it.text }.joinToString("\n"))
        // backgroundColor covers only the text itself, while windowColor fills the whole TextView.
        text.setSpan(BackgroundColorSpan(style.backgroundColor), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = text
        textView.setTextColor(style.foregroundColor)
        textView.setBackgroundColor(style.windowColor)
        textView.typeface = style.typeface
        // The size is 20sp times the scale, so a scale of 1.5 gives 30sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP * scale)
        when (style.edgeType) {
            CaptionStyleCompat.EDGE_TYPE_NONE -> textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW -> textView.setShadowLayer(2f, 2f, 2f, style.edgeColor)
            else -> textView.setShadowLayer(2f, 0f, 0f, style.edgeColor)
        }
    }

    private companion object {
        const val DEFAULT_TEXT_SIZE_SP = 20f
    }
}
