/*
 * Hands React Native the toolkit's three native modules, each bound to the given context, and its
 * one view manager, FocusContainerManager, with new instances built on every call.
 */
package com.belsavia.xtvtoolkit

import com.belsavia.xtvtoolkit.focuscontainer.FocusContainerManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The TV toolkit's native modules and view managers. */
class XtvToolkitPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(TvRemoteHandlerModule(reactContext), MeasureModule(reactContext), TranslationZModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(FocusContainerManager())
}
