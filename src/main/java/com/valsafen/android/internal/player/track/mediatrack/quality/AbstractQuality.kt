/*
 * Holds the id, name, bandwidth and codecs that audio and video qualities share, and sends events
 * about the quality through the dispatcher it extends. Callers can read these values but change
 * them only through updateValues, which overwrites all four together and then dispatches one
 * UPDATE event. uid and trackIndex are fixed once the object is built.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.event.track.mediatrack.quality.QualityEvent
import com.valsafen.android.api.event.track.mediatrack.quality.QualityEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.track.mediatrack.quality.QualityUpdateEventImpl
import java.util.Date

internal abstract class AbstractQuality(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?,
    val trackIndex: Int
) : DefaultEventDispatcher<QualityEvent<*>>(), Quality {
    
    final override var id: String = id
        private set

    override val uid: Int = uid

    final override var name: String? = name
        private set

    final override var bandwidth: Long = bandwidth
        private set

    final override var codecs: String? = codecs
        private set
    
    fun updateValues(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs
    ) {
        this.id = id
        this.name = name
        this.bandwidth = bandwidth
        this.codecs = codecs
        // The event is created only after all four fields are assigned, so a listener that reads
        // this quality sees the new values. It fires on every call, even when nothing changed.
        dispatchEventSync(QualityUpdateEventImpl(QualityEventTypes.UPDATE, Date()))
    }

}
