package com.belsavia.xtvtoolkit.scrollfix

import android.util.Log

import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Native package supplying crash-guarded replacements for the two stock
 * scroll view managers, registered under the stock names.
 */
class SafeScrollViewPackage : ReactPackage, ViewManagerOnDemandReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        emptyList()

    /**
     * Eager path: builds both managers at once, for hosts that ignore on-demand lookup.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(SafeReactScrollViewManager(), SafeReactHorizontalScrollViewManager())

    /**
     * Declares the exact view manager names this package supplies; these must
     * match the names handled in [createViewManager].
     */
    override fun getViewManagerNames(reactContext: ReactApplicationContext): Collection<String> =
        listOf("RCTScrollView", "AndroidHorizontalScrollView")

    override fun createViewManager(
        reactContext: ReactApplicationContext,
        viewManagerName: String
    ): ViewManager<*, *>? {
        // Names here must stay in step with getViewManagerNames; any other name yields null, so
        // the stock manager can serve it.
        val manager: ViewManager<*, *>? = when (viewManagerName) {
            "RCTScrollView" -> SafeReactScrollViewManager()
            "AndroidHorizontalScrollView" -> SafeReactHorizontalScrollViewManager()
            else -> null
        }
        // Logs only when a guarded manager is actually served.
        manager?.let {
            Log.i(TAG, "Serving crash-guarded view manager for $viewManagerName")
        }
        return manager
    }

    private companion object {
        const val TAG = "SafeScrollFix"
    }
}
