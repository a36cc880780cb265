package com.valsafen.android.api.source.dash

/**
 * Configuration for [TypedSource] media playback.
 * @param ignoreAvailabilityWindow Whether to ignore the availability window or not.
 */
data class DashPlaybackConfiguration(
  val ignoreAvailabilityWindow: Boolean? = null,
) {
  /**
   * Builder class for [DashPlaybackConfiguration].
   */
  class Builder {
    /**
     * Null means unset, which build passes through unchanged rather than defaulting to false.
     */
    private var ignoreAvailabilityWindow: Boolean? = null

    /**
     * Whether to ignore the availability window or not.
     */
    fun ignoreAvailabilityWindow(ignoreAvailabilityWindow: Boolean?): Builder {
      // Passing null clears an earlier choice; the builder returns itself so calls can be chained.
      this.ignoreAvailabilityWindow = ignoreAvailabilityWindow
      return this
    }

    /**
     * Builds the [DashPlaybackConfiguration] from this builder.
     */
    fun build() = DashPlaybackConfiguration(
      ignoreAvailabilityWindow = this.ignoreAvailabilityWindow,
    )
  }
}
