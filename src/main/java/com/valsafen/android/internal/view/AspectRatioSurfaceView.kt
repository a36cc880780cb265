/*
 * A SurfaceView that sizes itself to the content aspect ratio. Content size and mode are stored
 * here, and each change requests a new layout. onMeasure then passes them, with the parent's
 * specs, to AspectRatioMeasurer before calling the standard measure.
 */
package com.valsafen.android.internal.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

import com.valsafen.android.api.player.AspectRatio

/**
 * Only a Context constructor exists, so this view is created in code and not inflated from XML.
 */
@SuppressLint("ViewConstructor")
internal class AspectRatioSurfaceView(context: Context) : SurfaceView(context), AspectRatioView {

    override var contentHeight: Int = 0
        private set
    override var contentWidth: Int = 0
        private set
    /**
     * These are read from the last layout, so both are 0 until the view has been laid out.
     */
    override val viewHeight: Int
        get() = this.height
    override val viewWidth: Int
        get() = this.width

    // Override for AspectRatioView
    override val view = this

    /**
     * requestLayout reruns onMeasure with the new mode, and invalidate redraws.
     */
    override var aspectRatio: AspectRatio = AspectRatio.FIT
        set(aspectRatio) {
            field = aspectRatio
            requestLayout()
            invalidate()
        }

    /**
     * Wrap content with centre gravity keeps the measured box centred inside a FrameLayout parent,
     * with the leftover space split on both sides.
     */
    init {
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        layoutParams = params
    }

    /**
     * Measure the desired height/width with the provided AspectRatio taken into account
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sizes = AspectRatioMeasurer.getSizes(
            widthMeasureSpec,
            heightMeasureSpec,
            contentHeight,
            contentWidth,
            aspectRatio
        )
        super.onMeasure(sizes.first, sizes.second)
    }

    /**
     * A content size of 0 in either dimension makes the measurer pass the parent specs through
     * unchanged.
     */
    override fun setContentSize(contentWidth: Int, contentHeight: Int) {
        this.contentWidth = contentWidth
        this.contentHeight = contentHeight
        requestLayout()
        invalidate()
    }
}
