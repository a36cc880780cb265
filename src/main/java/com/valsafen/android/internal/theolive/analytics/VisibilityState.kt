/*
 * Visibility states, which Gson writes and reads as "visible" and "hidden".
 */
package com.valsafen.android.internal.theolive.analytics

import com.google.gson.annotations.SerializedName

enum class VisibilityState {
  @SerializedName("visible")
  VISIBLE,

  @SerializedName("hidden")
  HIDDEN,
}
