/*
 * Binds the shared target quality event to VideoQuality, so its qualities list holds video
 * qualities.
 */
package com.valsafen.android.api.event.track.mediatrack.video

import com.valsafen.android.api.event.track.mediatrack.AbstractTargetQualityChangedEvent
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

interface TargetQualityChangedEvent : AbstractTargetQualityChangedEvent<VideoQuality, TargetQualityChangedEvent>
