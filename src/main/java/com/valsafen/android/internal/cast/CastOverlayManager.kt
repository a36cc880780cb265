/*
 * Puts a full-size black FrameLayout into the container on show and removes it on hide. hide must
 * follow show, because the overlay reference is only assigned in show.
 */
package com.valsafen.android.internal.cast

import android.graphics.Color
import android.widget.FrameLayout
import com.valsafen.android.R

internal class CastOverlayManager(private val castContainer: FrameLayout) {

    fun show() {
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        castOverlay = FrameLayout(castContainer.context).also {
            it.id = R.id.theo_cast_overlay
            it.layoutParams = layoutParams
            it.setBackgroundColor(Color.BLACK)
        }
        // Index 0 places the overlay behind the container's existing children instead of on top of
        // them.
        castContainer.addView(castOverlay, 0)
    }

    fun hide() {
        castContainer.removeView(castOverlay)
    }

    private lateinit var castOverlay: FrameLayout
}
