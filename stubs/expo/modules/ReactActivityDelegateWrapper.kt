// Stand-in for Expo's ReactActivityDelegateWrapper (npm package "expo", not on Maven): a
// ReactActivityDelegate that forwards every call to the wrapped delegate; this app's Expo
// modules add no activity listeners.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  // ReactActivity calls the protected getReactDelegate(); the wrapped one is reached by reflection.
  override fun getReactDelegate(): ReactDelegate? =
    ReactActivityDelegate::class.java.getDeclaredMethod("getReactDelegate")
      .apply { isAccessible = true }.invoke(delegate) as ReactDelegate?
  override fun getReactHost(): ReactHost? = delegate.reactHost
  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun getCurrentReactContext(): ReactContext? = delegate.currentReactContext
  /**
   * onCreate only forwards to the wrapped delegate here, unlike Expo's wrapper, which also asks
   * the ReactActivityHandler objects of installed Expo packages and may delay loading the app.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
}
