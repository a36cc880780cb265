/*
 * The audio version of the shared media track. MediaTrackImpl keeps the quality lists and talks to
 * the adapter, and it calls these three hooks when the target qualities, the enabled state or the
 * active quality change. Each hook dispatches the matching audio event synchronously, stamped with
 * the current time.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.event.track.mediatrack.audio.AudioActiveQualityChangedEvent
import com.valsafen.android.internal.event.track.mediatrack.audio.AudioChangeEvent
import com.valsafen.android.internal.event.track.mediatrack.audio.AudioTargetQualityChangedEvent
import com.valsafen.android.internal.player.track.mediatrack.quality.list.QualityListImpl
import java.util.Date

class AudioMediaTrack(
  id: String?,
  uid: Int,
  label: String?,
  language: String?,
  kind: String?,
  qualities: List<AudioQuality> = emptyList(),
  targetQualities: List<AudioQuality> = emptyList(),
  activeQuality: AudioQuality? = null,
  adapter: MediaTrackImpl.Adapter<AudioQuality>
) : MediaTrackImpl<AudioQuality>(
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
   * The base class calls this after it has already replaced or cleared the target list, so the
   * list passed in holds the new targets.
   */
  override fun targetQualityChanged(qualities: QualityListImpl<AudioQuality>) {
    dispatchEventSync(
      AudioTargetQualityChangedEvent(
        AudioTrackEventTypes.TARGETQUALITYCHANGEDEVENT,
        Date(), qualities
      )
    )
  }

  override fun trackChanged() {
    dispatchEventSync(AudioChangeEvent(Date(), this))
  }

  /**
   * The quality is stored before the event is dispatched, so listeners that read activeQuality on
   * the track during the event already see the new value.
   */
  override fun activeQualityChanged(quality: AudioQuality?) {
    setActiveQuality(quality)
    dispatchEventSync(
      AudioActiveQualityChangedEvent(
        AudioTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
        Date(), quality
      )
    )
  }

}
