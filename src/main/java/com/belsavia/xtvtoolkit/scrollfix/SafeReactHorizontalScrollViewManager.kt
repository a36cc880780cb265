/*
 * Inherits the stock horizontal scroll view manager unchanged except for view creation, which
 * returns a SafeReactHorizontalScrollView built on the given themed context.
 */
package com.belsavia.xtvtoolkit.scrollfix

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager

class SafeReactHorizontalScrollViewManager : ReactHorizontalScrollViewManager() {
    public override fun createViewInstance(context: ThemedReactContext): ReactHorizontalScrollView =
        SafeReactHorizontalScrollView(context)
}
