/*
 * Registers VideoCacheManagerModule, built for the given React context, as the package's only
 * native module. The package adds no view managers.
 */
package com.brentvatne.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The offline video cache ("VideoCacheManager"). */
class VideoCacheManagerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(VideoCacheManagerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
