/*
 * Renders the activity's decor view into a bitmap on the main thread, masks the given rects, and
 * PNG-encodes the result on a background dispatcher, returning both the bitmap and the bytes.
 */
package com.evrarel.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A screenshot of the activity's window, taken before the reporter covers it. */
object ScreenshotCapture {
    class CaptureResult(val bitmap: Bitmap, val pngBytes: ByteArray)

    /**
     * Draws the window on the main thread, paints each sensitive rect solid black and encodes the
     * result as PNG; null while the window has no size.
     */
    suspend fun captureBeforeReporter(activity: Activity, sensitiveRectsInWindowCoords: List<Rect>): CaptureResult? {
        /**
         * Main.immediate runs in place when the caller is already on the main thread, where view
         * drawing must happen.
         */
        val bitmap = withContext(Dispatchers.Main.immediate) {
            val window = activity.window.decorView
            if (window.width == 0 || window.height == 0) return@withContext null
            Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { shot ->
                val canvas = Canvas(shot)
                window.draw(canvas)
                val mask = Paint().apply { color = Color.BLACK }
                // The masks are drawn after window.draw so that they cover the content. The rects
                // are in window coordinates, which match the bitmap because its origin is the
                // decor view's top-left corner.
                for (sensitive in sensitiveRectsInWindowCoords) canvas.drawRect(sensitive, mask)
            }
        } ?: return null
        val png = withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        return CaptureResult(bitmap, png)
    }
}
