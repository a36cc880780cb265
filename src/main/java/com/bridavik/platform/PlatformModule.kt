/*
 * Answers whether the device is a VR headset or a tablet, both to JavaScript through promise-based
 * methods and to native code through synchronous companion functions. The VR check ORs three
 * probes: declared VR system features, a known VR core package and a known Oculus presence
 * package. The tablet check runs the VR check first, then compares the configuration's screen-size
 * bits with the large size.
 */
package com.bridavik.platform

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native implementations of the tablet and VR platform checks.
 */
class PlatformModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript reaches this module under NAME.
   */
  override fun getName(): String = NAME

  @ReactMethod
  fun isTablet(promise: Promise) {
    promise.resolve(isTabletSync(reactApplicationContext))
  }

  @ReactMethod
  fun isVR(promise: Promise) {
    promise.resolve(isVRSync(reactApplicationContext))
  }

  companion object {
    const val NAME = "SXPlatform"

    private fun isOculusPresent(context: Context): Boolean {
      val packageManager: PackageManager = context.packageManager
      // The package lookup serves as an existence test: a returned info means present, and
      // NameNotFoundException means absent.
      return try {
        packageManager.getPackageInfo("com.oculus.presence", PackageManager.GET_META_DATA)
        true
      } catch (e: PackageManager.NameNotFoundException) {
        false
      }
    }

    private fun isVrCoreInstalled(context: Context): Boolean {
      val packageManager: PackageManager = context.packageManager
      return try {
        packageManager.getPackageInfo("com.google.vr.vrcore", PackageManager.GET_META_DATA)
        true
      } catch (e: PackageManager.NameNotFoundException) {
        false
      }
    }

    private fun hasVRMode(context: Context): Boolean {
      val packageManager: PackageManager = context.packageManager
      // The headtracking feature string is queried only above API level 26 (O); at or below that
      // level, only the two VR mode constants count.
      return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
        packageManager.hasSystemFeature(PackageManager.FEATURE_VR_MODE) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE) ||
                packageManager.hasSystemFeature("android.hardware.vr.headtracking")
      } else {
        packageManager.hasSystemFeature(PackageManager.FEATURE_VR_MODE) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE)
      }
    }

    /**
     * Any one VR signal (system feature, VR core or Oculus presence) is enough.
     */
    fun isVRSync(context: Context): Boolean {
      // Evaluation short-circuits left to right, so the package lookups run only when no VR system
      // feature is declared.
      return hasVRMode(context) || isVrCoreInstalled(context) || isOculusPresent(context)
    }

    /**
     * A tablet is anything that isn't a VR headset AND reports a screen size of
     * at least Configuration.SCREENLAYOUT_SIZE_LARGE.
     */
    fun isTabletSync(context: Context): Boolean {
      val isVR = isVRSync(context)
      // Masking isolates the size field; for example, SCREENLAYOUT_SIZE_XLARGE (4) passes and
      // SCREENLAYOUT_SIZE_NORMAL (2) fails against LARGE (3).
      return !isVR &&
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
        Configuration.SCREENLAYOUT_SIZE_LARGE
    }
  }
}
