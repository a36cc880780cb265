package com.belsavia.xtvtoolkit.scrollfix

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.scroll.ReactScrollView
import com.facebook.react.views.scroll.ReactScrollViewManager

/**
 * Plain subclass of the stock manager that creates [SafeReactScrollView] instances.
 */
class SafeReactScrollViewManager : ReactScrollViewManager() {
    /**
     * Returns the guarded view typed as the stock class, so inherited prop setters still apply.
     */
    public override fun createViewInstance(context: ThemedReactContext): ReactScrollView =
        SafeReactScrollView(context)
}
