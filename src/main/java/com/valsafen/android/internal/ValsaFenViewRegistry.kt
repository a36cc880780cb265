/*
 * Keeps every registered player view in one process-wide map, starting the activity tracker on
 * each registration.
 */
package com.valsafen.android.internal

import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.internal.activity.ActivityTracker
import java.util.concurrent.ConcurrentHashMap

/**
 * The player views of the process, for what acts on all players at once (the global cast).
 */
object ValsaFenViewRegistry {

    class SharedContext {
        /**
         * Keyed by System.identityHashCode, so registering the same view again overwrites its
         * entry; a concurrent map, so several threads may read and write it.
         */
        val tpvMap = ConcurrentHashMap<Int, ValsaFenView>()
    }

    private val sharedContext = SharedContext()

    @JvmStatic
    fun valsafenViewSharedContext(): SharedContext = sharedContext

    /**
     * Adds [view]; the first view starts the activity tracker that the global cast reads.
     */
    @JvmStatic
    fun register(view: ValsaFenView) {
        // init returns the existing tracker after its first call, so repeating it here costs
        // little.
        ActivityTracker.init(view.context)
        sharedContext.tpvMap[System.identityHashCode(view)] = view
    }
}
