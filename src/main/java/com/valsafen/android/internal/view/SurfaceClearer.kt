/*
 * Fills a Surface with black through a software canvas and reports whether that worked.
 */
package com.valsafen.android.internal.view

import android.graphics.Color
import android.view.Surface

/**
 * Paints a surface black so no last frame stays on it.
 */
internal class SurfaceClearer {
    /** False when the surface could not be drawn on. */
    fun clear(surface: Surface): Boolean = try {
        val canvas = surface.lockCanvas(null)
        canvas.drawColor(Color.BLACK)
        surface.unlockCanvasAndPost(canvas)
        true
    } catch (e: RuntimeException) {
        false
    }
}
