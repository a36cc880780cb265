package com.valsafen.android.api.source.hls

/**
 * Playback configuration for HLS sources.
 */
public data class HlsPlaybackConfiguration(val isDelaySubtitlePreload: Boolean) {

  class Builder() {
      /**
       * Defaults to false, so subtitles are preloaded immediately unless the builder is told
       * otherwise.
       */
      private var delaySubtitlePreload: Boolean = false
      /**
       * Instruct ValsaFen to delay loading subtitles (if possible) until they are actually displayed.
       *
       * This means you should not have sudden bursts of requests to download subtitle data.
       * Note that you should always ensure quick presentation of subtitles which are done shortly
       * after subtitles become active, because this is usually rather prioritized than
       * pre-downloading data for future subtitles.
       *
       * @param delaySubtitlePreload true - It is safe to delay the subtitle preload.
       *              false - default value, preload the subtitles immediately.
       * @return this [Builder] instance.
       */
      public fun delaySubtitlePreload(delaySubtitlePreload: Boolean): Builder {
          this.delaySubtitlePreload = delaySubtitlePreload
          return this
      }

      /**
       * Each call makes a new configuration from the flag's current value, so one builder can
       * produce several configurations.
       */
      public fun build(): HlsPlaybackConfiguration {
          return HlsPlaybackConfiguration(delaySubtitlePreload)
      }
  }
}
