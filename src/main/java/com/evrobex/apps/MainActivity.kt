package com.evrobex.apps

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.alrono.RecommendationsModule
import com.belsavia.xtvtoolkit.TvRemoteHandlerModule
import expo.modules.ReactActivityDelegateWrapper
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
  private var lastAcceptedDpadEventAt = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null instead of the saved state means no view state is restored after the process is
    // recreated.
    super.onCreate(null)
    SplashScreen.show(this)
  }

  private fun shouldThrottleDpad(ev: KeyEvent): Boolean {
    if (ev.action != KeyEvent.ACTION_DOWN) {
      return false
    }

    val dpadKey =
      ev.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
        ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
        ev.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        ev.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT

    if (!dpadKey) {
      return false
    }

    // A fresh press is never throttled and resets the window, so each new press starts counting
    // from its own event time.
    if (ev.repeatCount == 0) {
      lastAcceptedDpadEventAt = ev.eventTime
      return false
    }

    // Only held D-pad repeats are dropped: a repeat arriving less than 100 ms after the last
    // accepted one is swallowed. At a 30 ms repeat rate, repeats at 30, 60 and 90 ms are dropped
    // and the one at 120 ms is accepted.
    if (ev.eventTime - lastAcceptedDpadEventAt < FOCUS_THROTTLE_MS) {
      return true
    }

    lastAcceptedDpadEventAt = ev.eventTime
    return false
  }

  override fun dispatchKeyEvent(ev: KeyEvent): Boolean {
    // A throttled event is reported as handled, so neither the remote handler nor the view
    // hierarchy sees it.
    if (shouldThrottleDpad(ev)) {
      return true
    }

    // The remote handler sees every unthrottled key before normal dispatch, whether or not a view
    // consumes it.
    TvRemoteHandlerModule.getInstance()?.handleKeyEvent(ev)
    return super.dispatchKeyEvent(ev)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    // On Android R and older, back on the root activity moves the task to the background instead
    // of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S and later.
    super.invokeDefaultOnBackPressed()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    (application as ReactApplication).reactHost?.currentReactContext?.let { ctx ->
      if (ctx.hasActiveReactInstance()) {
        ctx.getNativeModule(RecommendationsModule::class.java)?.handleIntentChange(intent)
      }
    }
  }

  companion object {
    private const val FOCUS_THROTTLE_MS = 100L
  }
}
