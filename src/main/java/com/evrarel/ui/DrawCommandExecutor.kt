/*
 * Paints annotation marks in a fixed order. Blur regions come first, pixelated from the source
 * bitmap rather than the canvas, then pen strokes, then arrows, so strokes and arrows stay sharp
 * over any blur. One Paint is re-coloured for every mark.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import com.evrarel.ui.annotation.ArrowMark
import com.evrarel.ui.annotation.PenStroke
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Draws annotation marks onto a canvas: blurs first (pixelated from the source), then strokes and arrows. */
object DrawCommandExecutor {
    /** Each blurred region is shrunk by this factor and drawn back, so its content can't be read. */
    private const val PIXELATE = 12

    fun replay(canvas: Canvas, source: ImageBitmap, strokes: List<PenStroke>, blurRects: List<Rect>, arrows: List<ArrowMark>) {
        val native = canvas.nativeCanvas
        val src = source.asAndroidBitmap()
        for (r in blurRects) {
            // The region is a copy because intersect rewrites its receiver. Clipping to the bitmap
            // skips regions with no overlap, so createBitmap only gets in-bounds, non-empty
            // bounds.
            val area = Rect(r)
            if (!area.intersect(0, 0, src.width, src.height)) continue
            val region = Bitmap.createBitmap(src, area.left, area.top, area.width(), area.height())
            // max(1, …) keeps each side at least one pixel. A 100×30 area shrinks to 8×2 and is
            // stretched back in blocks of about 12.5×15 px.
            val coarse = Bitmap.createScaledBitmap(region, max(1, area.width() / PIXELATE), max(1, area.height() / PIXELATE), false)
            native.drawBitmap(coarse, null, area, null)
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        for (s in strokes) {
            // Empty strokes are skipped because moveTo needs a first point; ys must be at least as
            // long as xs.
            if (s.xs.isEmpty()) continue
            val path = Path().apply {
                moveTo(s.xs[0], s.ys[0])
                for (i in 1 until s.xs.size) lineTo(s.xs[i], s.ys[i])
            }
            native.drawPath(path, line.apply { color = s.color.toInt(); strokeWidth = s.thickness })
        }
        for (a in arrows) {
            line.color = a.color
            line.strokeWidth = a.thickness
            native.drawLine(a.startX, a.startY, a.endX, a.endY, line)
            // The head: two 12 px lines at ±30°, as the canvas draws it.
            val angle = atan2(a.endY - a.startY, a.endX - a.startX)
            for (side in floatArrayOf(-0.5235988f, 0.5235988f)) {
                // For a rightward arrow (angle 0), the two lines end near (endX − 10.4, endY ± 6).
                native.drawLine(a.endX, a.endY, a.endX - 12f * cos(angle + side), a.endY - 12f * sin(angle + side), line)
            }
        }
    }
}
