/*
 * Keeps an overlay layout matching the rendering view's size and gravity, and can empty it.
 */
package com.valsafen.android.internal.view

import android.view.View
import android.widget.FrameLayout

/**
 * The layer over the rendering view: it keeps the size and place of the view it is pointed at,
 * and [clear] takes away what was put on it.
 */
internal class DrawableOverlay(private val layout: FrameLayout) {
    fun update(renderingView: View?) {
        // Does nothing when the overlay's own params are not FrameLayout params, for example
        // before it is added to a parent.
        val params = layout.layoutParams as? FrameLayout.LayoutParams ?: return
        val source = renderingView?.layoutParams as? FrameLayout.LayoutParams
        // With no rendering view, or one whose params are not FrameLayout params, the overlay
        // fills its parent.
        params.width = source?.width ?: FrameLayout.LayoutParams.MATCH_PARENT
        params.height = source?.height ?: FrameLayout.LayoutParams.MATCH_PARENT
        params.gravity = source?.gravity ?: params.gravity
        layout.layoutParams = params
    }

    fun clear() {
        layout.removeAllViews()
    }
}
