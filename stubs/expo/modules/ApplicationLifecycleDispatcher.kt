// Stand-in for Expo's ApplicationLifecycleDispatcher (npm package "expo", not on Maven): it hands
// the application's lifecycle to the registered listeners; this app's Expo modules register none.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  /** The lifecycle calls received, in order (what a person starting the app can look at). */
  @JvmField val calls = mutableListOf<String>()

  @JvmStatic fun onApplicationCreate(application: Application) {
    calls += "onApplicationCreate(${application.javaClass.simpleName})"
  }

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    calls += "onConfigurationChanged(uiMode=${newConfig.uiMode})"
  }
}
