// Stand-in for the list that Expo's autolinking generates (npm package "expo", not on Maven): the
// app's Expo modules, as its expo-module config would name them.
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.perfdevicesignals.PerfDeviceSignalsModule

object ExpoModulesPackageList {
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(PerfDeviceSignalsModule::class.java)
}
