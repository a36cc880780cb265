/*
 * Holds aspect-ratio inputs without a backing view: the content and view sizes are plain fields
 * changed only through setters, and view is always null.
 */
package com.valsafen.android.internal.view

import com.valsafen.android.api.player.AspectRatio

internal class AspectRatioState : AspectRatioView {

    override val view = null
    override var contentWidth: Int = 0
        private set
    override var contentHeight: Int = 0
        private set
    override var viewWidth: Int = 0
        private set
    override var viewHeight: Int = 0
        private set

    override fun setContentSize(contentWidth: Int, contentHeight: Int) {
        this.contentWidth = contentWidth
        this.contentHeight = contentHeight
    }

    /**
     * Not an AspectRatioView member; it lets a caller set the view size directly, where the real
     * views report their laid-out size.
     */
    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
    }

    /**
     * Starts as FIT, the same default the two views use.
     */
    override var aspectRatio: AspectRatio = AspectRatio.FIT

}
