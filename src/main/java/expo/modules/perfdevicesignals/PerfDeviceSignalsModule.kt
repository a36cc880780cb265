/*
 * Exposes a synchronous getFirstApiLevel function to JavaScript through an Expo module named
 * PerfDeviceSignals, which reads the device's first API level system property by reflection.
 */
package expo.modules.perfdevicesignals

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PerfDeviceSignalsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PerfDeviceSignals")

    Function("getFirstApiLevel") {
      firstApiLevel()
    }
  }

  // Reads the hidden SystemProperties API via reflection; falls back to 0 when unavailable.
  private fun firstApiLevel(): Int {
    return try {
      val systemPropertiesClass = Class.forName("android.os.SystemProperties")
      val getInt = systemPropertiesClass.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
      // The 0 passed here is the getter's default for an unset property, so an absent property and
      // a failed reflective lookup both return 0.
      getInt.invoke(null, "ro.product.first_api_level", 0) as Int
    } catch (e: Throwable) {
      0
    }
  }
}
