package com.valsafen.android.internal.view

import android.os.Handler
import android.os.Looper
import android.view.Surface

/**
 * Class to delay clearing surface. When the first attempt to clear fails, the clear is
 * retried once on the main thread after a short delay.
 */
internal class SurfaceCleaner(
    private val surfaceUtil: SurfaceClearer = SurfaceClearer(),
    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())
) {

    /**
     * Clean Specific [surface].
     */
    fun clean(surface: Surface) {
        // clear returns false on failure; only then is a single retry scheduled 50 ms later on the
        // main thread.
        if (!surfaceUtil.clear(surface)) {
            mainThreadHandler.postDelayed({ clearSurface(surface) }, 50)
        }
    }

    /**
     * The retry's result is ignored, so there is at most one retry.
     */
    private fun clearSurface(surface: Surface) {
        surfaceUtil.clear(surface)
    }
}
