/*
 * The video version of the shared media track. MediaTrackImpl keeps the quality lists and adapter
 * state and calls these hooks when targets, the enabled state or the active quality change. Each
 * hook sends the matching video event synchronously with the current time.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.event.track.mediatrack.video.VideoActiveQualityChangedEvent
import com.valsafen.android.internal.event.track.mediatrack.video.VideoChangeEvent
import com.valsafen.android.internal.event.track.mediatrack.video.VideoTargetQualityChangedEvent
import com.valsafen.android.internal.player.track.mediatrack.quality.list.QualityListImpl
import java.util.Date

class VideoMediaTrack(
  id: String?,
  uid: Int,
  label: String?,
  language: String?,
  kind: String?,
  qualities: List<VideoQuality> = emptyList(),
  targetQualities: List<VideoQuality> = emptyList(),
  activeQuality: VideoQuality? = null,
  adapter: MediaTrackImpl.Adapter<VideoQuality>
) : MediaTrackImpl<VideoQuality>(
  id,
  uid,
  label,
  language,
  kind,
  qualities,
  targetQualities,
  activeQuality,
  adapter
) {

  /**
   * Runs after the base class has replaced or cleared the targets, so the passed list already
   * reflects the new choice.
   */
  override fun targetQualityChanged(qualities: QualityListImpl<VideoQuality>) {
    dispatchEventSync(
      VideoTargetQualityChangedEvent(
        VideoTrackEventTypes.TARGETQUALITYCHANGEDEVENT,
        Date(), qualities
      )
    )
  }

  override fun trackChanged() {
    dispatchEventSync(VideoChangeEvent(Date(), this))
  }

  /**
   * The active quality is stored first, so listeners that query the track during dispatch see the
   * value the event reports.
   */
  override fun activeQualityChanged(quality: VideoQuality?) {
    setActiveQuality(quality)
    dispatchEventSync(
      VideoActiveQualityChangedEvent(
        VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
        Date(), quality
      )
    )
  }

}
