// Stand-in for Expo's ExpoReactHostFactory (npm package "expo", not on Maven): React Native's
// JavaScript runtime and renderer are native and can't run on the JVM, so the host it returns is
// the plain stand-in host of com.facebook.react.standin, holding the native modules of the packages
// and, through ExpoModulesPackage, the app's Expo modules.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.standin.StandInReactHost

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    StandInReactHost(context, packageList + ExpoModulesPackage())
}
