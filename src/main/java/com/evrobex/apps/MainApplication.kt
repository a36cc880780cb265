/*
 * Prepares the app process for React Native with crash reporting. The React host is built lazily
 * from the autolinked packages, with the scroll view package inserted at the front. onCreate
 * enables key-down events, loads Bugsnag's native libraries, starts Bugsnag, notifies Expo's
 * lifecycle dispatcher and loads React Native, in that order.
 */
package com.evrobex.apps

import android.app.Application
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.config.ReactFeatureFlags
import com.getkeepsafe.relinker.ReLinker
import com.belsavia.xtvtoolkit.scrollfix.SafeScrollViewPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than in onCreate, so the package list is assembled only when
   * something asks for the host.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    // Register SafeScrollViewPackage first, ahead of all other packages
    packages.add(0, SafeScrollViewPackage())
    ExpoReactHostFactory.getDefaultReactHost(
          context = applicationContext,
packageList =
            packages
        )
  }

  override fun onCreate() {
    super.onCreate()

    // Set before loadReactNative below so the flag is in place when React Native loads.
    ReactFeatureFlags.enableKeyDownEvents = true

    // Bugsnag Start
    val bugsnag_library_name = "bugsnag-ndk"
    // Both native libraries are loaded before Bugsnag.start.
    ReLinker.loadLibrary(this, bugsnag_library_name)
    val bugsnag_anr_library_name = "bugsnag-plugin-android-anr"
    ReLinker.loadLibrary(this, bugsnag_anr_library_name)

    val config = Configuration.load(this)
    config.setLaunchDurationMillis(2000)
    // Bugsnag only sends reports when the release stage is production or staging.
    config.setEnabledReleaseStages(setOf("production", "staging"))
    Bugsnag.start(this, config)
    // Bugsnag End

    ApplicationLifecycleDispatcher.onApplicationCreate(this)

    loadReactNative(this)
  }

  override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
