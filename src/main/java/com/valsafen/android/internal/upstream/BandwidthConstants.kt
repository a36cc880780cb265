package com.valsafen.android.internal.upstream

import kotlin.time.Duration.Companion.milliseconds

class BandwidthConstants {
  /**
   * Same values as the private constants of the transfer meter; as both are private here, changing
   * them does not affect that meter.
   */
  companion object {
      /**
       * This is a *really* high bandwidth estimate. This is used to indicate that the API does not
       * expect to be able to successfully estimate bandwidth.
       */
      private const val HIGH_BANDWIDTH_ESTIMATE = Long.MAX_VALUE

      /**
       * The time a transfer has to be running before its bandwidth is measured.
       */
      private val GAP_TO_START_MEASURING_NS = 100.milliseconds.inWholeNanoseconds
  }
}
