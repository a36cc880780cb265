/*
 * A video quality that adds width, height, frame rate and firstFrame to the shared quality values.
 * update compares every incoming value with the current state and returns with no change and no
 * event when all of them match. Otherwise it writes the video fields and passes the rest to
 * updateValues, which writes the shared fields and dispatches UPDATE.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

internal class VideoQualityImpl(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?,
    trackIndex: Int,
    width: Int,
    height: Int,
    frameRate: Double,
    firstFrame: Double
) : AbstractQuality(id, uid, name, bandwidth, codecs, trackIndex), VideoQuality {

    override var width: Int = width
        private set

    override var height: Int = height
        private set

    override var frameRate: Double = frameRate
        private set

    override var firstFrame: Double = firstFrame
        private set

    fun update(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs,
        width: Int = this.width,
        height: Int = this.height,
        frameRate: Double = this.frameRate,
        firstFrame: Double = this.firstFrame
    ) {
        // Both Doubles are compared with IEEE equality, so a NaN frameRate or firstFrame never
        // matches itself and always counts as a change.
        if (
            this.id == id &&
            this.name == name &&
            this.bandwidth == bandwidth &&
            this.codecs == codecs &&
            this.width == width &&
            this.height == height &&
            this.frameRate == frameRate &&
            this.firstFrame == firstFrame
        ) {
            return
        }
        // The video fields are set before updateValues so that the UPDATE event it sends sees them
        // already updated.
        this.width = width
        this.height = height
        this.frameRate = frameRate
        this.firstFrame = firstFrame
        updateValues(id, name, bandwidth, codecs)
    }

}
