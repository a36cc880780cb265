/*
 * Prepares React Native's native side. SoLoader is initialised first, then features are switched
 * on by the build's flags.
 */
package com.facebook.react

import android.content.Context
import com.evrobex.apps.BuildConfig
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader

/** What React Native's Gradle plugin generates for the app (the entry point of its native side). */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    // The flag is true, so the new architecture loads; edge-to-edge stays off because its flag is
    // false.
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
    if (BuildConfig.IS_EDGE_TO_EDGE_ENABLED) {
      setEdgeToEdgeFeatureFlagOn()
    }
  }
}
