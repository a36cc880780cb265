/*
 * Records the friendly obstructions the app registers and passes them on to ad integrations. Each
 * add or clear goes to every current listener. A newly added listener first receives each
 * obstruction already kept, one call per obstruction, so a listener added late ends up with the
 * same set.
 */
package com.valsafen.android.internal.omid

import com.valsafen.android.api.ads.Omid
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player's [Omid]: keeps the friendly obstructions and tells each listening ad integration of
 * them, those added before a listener included.
 */
internal class OmidAdapter : Omid {
    /**
     * Copy-on-write lists let a forEach walk a snapshot, so listeners can be called while another
     * thread adds or removes entries.
     */
    private val obstructions = CopyOnWriteArrayList<OmidFriendlyObstruction>()
    private val listeners = CopyOnWriteArrayList<OmidListener>()

    override fun addFriendlyObstruction(obstruction: OmidFriendlyObstruction) {
        obstructions.add(obstruction)
        listeners.forEach { it.onFriendlyObstructionAdded(obstruction) }
    }

    override fun removeAllFriendlyObstructions() {
        obstructions.clear()
        listeners.forEach { it.onFriendlyObstructionsRemoved() }
    }

    fun addListener(listener: OmidListener) {
        // addIfAbsent makes a second registration of the same listener do nothing, so the replay
        // never delivers duplicates.
        if (listeners.addIfAbsent(listener)) {
            obstructions.forEach { listener.onFriendlyObstructionAdded(it) }
        }
    }

    fun removeListener(listener: OmidListener) {
        listeners.remove(listener)
    }
}
