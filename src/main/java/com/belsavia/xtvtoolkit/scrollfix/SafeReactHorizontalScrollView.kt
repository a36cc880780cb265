package com.belsavia.xtvtoolkit.scrollfix

import android.content.Context
import android.view.View

import com.facebook.react.views.scroll.ReactHorizontalScrollView

/**
 * Horizontal twin of [SafeReactScrollView] — the guard is identical;
 * only the view class differs.
 */
class SafeReactHorizontalScrollView(context: Context) : ReactHorizontalScrollView(context) {
    /**
     * When focus moves to a view outside this one, the scrolling path is skipped and focus is
     * recorded without scrolling.
     */
    override fun requestChildFocus(child: View, focused: View) {
        if (!isDescendantOf(focused, this)) {
            requestChildFocusWithoutScroll(child, focused)
            return
        }
        super.requestChildFocus(child, focused)
    }
}
