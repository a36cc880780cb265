/*
 * An audio quality that stores a minimum and a maximum sampling rate and reports their midpoint as
 * its sampling rate. update stores the new rates, then hands the shared values to updateValues,
 * which sends the UPDATE event.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

internal class AudioQualityImpl(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?,
    trackIndex: Int,
    private var minAudioSamplingRate: Long,
    private var maxAudioSamplingRate: Long
) : AbstractQuality(id, uid, name, bandwidth, codecs, trackIndex), AudioQuality {

    override val audioSamplingRate: Long
        get() {
            // The sum is taken as a Long, then halved as a Double and truncated; for example,
            // 44100 and 48001 give 46050.5, which becomes 46050.
            return (0.5 * (minAudioSamplingRate + maxAudioSamplingRate)).toLong()
        }

    fun update(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs,
        minAudioSamplingRate: Long = this.minAudioSamplingRate,
        maxAudioSamplingRate: Long = this.maxAudioSamplingRate
    ) {
        // The rates are written before updateValues dispatches, so listeners see them. There is no
        // equality check here, so every call sends an event.
        this.minAudioSamplingRate = minAudioSamplingRate
        this.maxAudioSamplingRate = maxAudioSamplingRate
        updateValues(id, name, bandwidth, codecs)
    }

}
