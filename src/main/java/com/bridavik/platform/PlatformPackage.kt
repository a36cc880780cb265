/*
 * Exposes PlatformModule, created with the given context, to React Native as the package's only
 * native module, with no view managers.
 */
package com.bridavik.platform

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The tablet and VR platform checks ("SXPlatform"). */
class PlatformPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PlatformModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
