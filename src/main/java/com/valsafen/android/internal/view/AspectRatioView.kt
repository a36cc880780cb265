/*
 * Contract for a rendering view. Callers give it the content size through setContentSize and an
 * aspectRatio, and can read back both the content size and the view size.
 */
package com.valsafen.android.internal.view

import android.view.View
import com.valsafen.android.api.player.AspectRatio

/**
 * A rendering view that sizes itself to its content's size under an [AspectRatio].
 */
interface AspectRatioView {
    /** The view to add to the player's container; null when nothing is shown. */
    val view: View?
    val contentWidth: Int
    val contentHeight: Int
    val viewWidth: Int
    val viewHeight: Int
    var aspectRatio: AspectRatio
    fun setContentSize(contentWidth: Int, contentHeight: Int)
}
