/*
 * Exposes the bug reporter to React Native as one native module and no view managers; PackageList
 * adds it to the app's packages.
 */
package com.evrarel.rn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The bug reporter's native module, "EvraRel" to JavaScript. */
class EvraRelPackage : ReactPackage {
  /**
   * Each call makes a new module bound to the given context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(EvraRelModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
