/*
 * Binds the shared target quality event to AudioQuality, so its qualities list holds audio
 * qualities.
 */
package com.valsafen.android.api.event.track.mediatrack.audio

import com.valsafen.android.api.event.track.mediatrack.AbstractTargetQualityChangedEvent
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

interface TargetQualityChangedEvent : AbstractTargetQualityChangedEvent<AudioQuality, TargetQualityChangedEvent>
