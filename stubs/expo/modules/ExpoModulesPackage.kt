// Stand-in for Expo's bridge to React Native (npm packages "expo", "expo-modules-core"): Expo calls
// its modules through JSI, which can't run on the JVM, so one native module holds the definitions
// of the app's Expo modules (ExpoModulesPackageList) and runs a function named by module and name.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ExpoModulesProxy(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

class ExpoModulesProxy(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Definitions are read once, when the package makes its native modules, with each module built
   * through its no-argument constructor. A module or function name missing from them makes
   * callFunction throw NoSuchElementException, and no arguments are passed.
   */
  private val definitions = ExpoModulesPackageList.getModulesList()
    .map { it.getDeclaredConstructor().newInstance().definition() }
    .associateBy { it.name }

  override fun getName(): String = "ExpoModules"

  /** A synchronous Expo Function, as JavaScript calls it: `requireNativeModule(module)[function]()`. */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun callFunction(module: String, function: String): Any? =
    definitions.getValue(module).functions.getValue(function)()
}
