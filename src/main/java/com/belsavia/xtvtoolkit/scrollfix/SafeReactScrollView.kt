package com.belsavia.xtvtoolkit.scrollfix

import android.content.Context
import android.view.View

import com.facebook.react.views.scroll.ReactScrollView

/**
 * Stock RN ScrollView whose requestChildFocus only runs the scrolling
 * implementation when `focused` really is a descendant of this view.
 * Otherwise the child focus is performed without scrolling.
 */
class SafeReactScrollView(context: Context) : ReactScrollView(context) {
    override fun requestChildFocus(child: View, focused: View) {
        // The scrolling implementation runs only when focused lies inside this view; otherwise
        // focus is still recorded, just without scrolling.
        if (!isDescendantOf(focused, this)) {
            requestChildFocusWithoutScroll(child, focused)
            return
        }
        super.requestChildFocus(child, focused)
    }
}
