/*
 * Lists the ReactPackages the React host registers. The core MainReactPackage comes first, given
 * the optional config, then each of the app's native packages, with the bug reporter's
 * EvraRelPackage last.
 */
package com.facebook.react

import android.app.Application
import com.alrono.RecommendationsPackage
import com.belsavia.portal.RNNativePortalsPackage
import com.belsavia.xtvtoolkit.XtvToolkitPackage
import com.brentvatne.react.VideoCacheManagerPackage
import com.bridavik.platform.PlatformPackage
import com.evrarel.rn.EvraRelPackage
import com.facebook.react.shell.MainPackageConfig
import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's autolinking generates: the core package first, then the package of each
 * native module area of this app.
 */
class PackageList(private val application: Application, private val mConfig: MainPackageConfig? = null) {
  /**
   * This is a getter, so every read builds a new list with new package instances, in this order.
   */
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(
      MainReactPackage(mConfig),
      RecommendationsPackage(),
      XtvToolkitPackage(),
      RNNativePortalsPackage(),
      PlatformPackage(),
      VideoCacheManagerPackage(),
      EvraRelPackage(),
    )
}
