/*
 * Holds the state shared by audio and video tracks: the available qualities, the target qualities
 * and the active quality. The enabled state is always read from and written to the Adapter rather
 * than cached here. The target setters check each target against the available list, update the
 * local QualityListImpl, inform the adapter and fire the abstract targetQualityChanged hook.
 * setTargetQualities informs the adapter before the hook fires, and setTargetQuality after it.
 * Subclasses turn the three abstract hooks into events.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.player.track.AbstractTrack
import com.valsafen.android.internal.player.track.mediatrack.quality.list.QualityListImpl

abstract class MediaTrackImpl<Q : Quality>(
  id: String?, uid: Int, label: String?,
  language: String?, kind: String?,
  qualities: List<Q>,
  targetQualities: List<Q>,
  activeQuality: Q?, private val adapter: Adapter<Q>
) : AbstractTrack(id, uid, label, language, kind), MediaTrack<Q> {

  final override var activeQuality: Q? = activeQuality
    private set

  override val qualities = QualityListImpl(qualities)

  override val targetQualities = QualityListImpl(targetQualities)

  fun setActiveQuality(activeQuality: Quality?) {
    this.activeQuality = activeQuality as Q?
  }

  /**
   * The first entry of the target list stands for the single target, so an empty list gives null.
   */
  override val targetQuality: Q?
    get() = targetQualities.asList().firstOrNull()

  override var isEnabled: Boolean
    get() = adapter.isEnabled
    set(enabled) {
      // The adapter's value is compared before and after the write, so trackChanged fires only on
      // a real change. Setting true on a track that is already enabled sends nothing, and neither
      // does a write the adapter does not take.
      val enabledState = isEnabled
      adapter.isEnabled = enabled
      if (enabledState != isEnabled) {
        trackChanged()
      }
    }

  fun setQualities(qualities: List<Q>) {
    this.qualities.replace(qualities);
  }

  @Throws(IllegalArgumentException::class)
  override fun setTargetQualities(targetQualities: List<Q>?) {
    // Null clears the targets and passes null to the adapter, while an empty list passes an empty
    // list instead. A target not found in qualities throws IllegalArgumentException before any
    // list or adapter change, and the hook fires in both branches.
    if (targetQualities == null) {
      this.targetQualities.clear();
      adapter.setTargetQualities(null)
    } else {
      if (!targetQualities.isEmpty()) {
        for (target in targetQualities) {
          require(qualities.contains(target)) { "Invalid quality" }
        }
      }
      this.targetQualities.replace(targetQualities);
      adapter.setTargetQualities(this.targetQualities.asList())
    }
    targetQualityChanged(this.targetQualities)
  }

  @Throws(IllegalArgumentException::class)
  override fun setTargetQuality(quality: Quality?) {
    if (quality == null) {
      targetQualities.clear();
    } else {
      require(
        qualities.contains(quality)
      ) { "Invalid quality" }
      // A single target replaces the whole list, so targets [a, b] become [quality]. A null
      // argument empties the list and reaches the adapter as null.
      targetQualities.replace(listOf(quality as Q));
    }

    targetQualityChanged(targetQualities)
    adapter.setTargetQuality(quality)
  }

  abstract fun targetQualityChanged(qualities: QualityListImpl<Q>);

  abstract fun activeQualityChanged(quality: Q?);

  abstract fun trackChanged();

  interface Adapter<Q : Quality> {

    var isEnabled: Boolean

    fun setTargetQuality(quality: Q?)

    fun setTargetQualities(targetQualities: List<Q>?)
  }
}
