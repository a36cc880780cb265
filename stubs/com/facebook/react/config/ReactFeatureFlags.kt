// Stand-in for react-native-tvos's ReactFeatureFlags (the TV fork of react-android is not served):
// stock react-android's class holds only dispatchPointerEvents; the fork adds enableKeyDownEvents.
package com.facebook.react.config

object ReactFeatureFlags {
  @JvmField var dispatchPointerEvents: Boolean = false

  /** Lets the TV fork's root view send key-down events to JavaScript. */
  @JvmField var enableKeyDownEvents: Boolean = false
}
