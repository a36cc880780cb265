/*
 * A depth-first walk from the decor view that recurses into every ViewGroup.
 */
package com.evrarel.capture

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.evrarel.R

/** Where the views marked with EvraRel.markSensitive are in the activity's window. */
object SensitiveRectRegistry {
    /** The window rect of each visible marked view. */
    fun collectInWindowCoords(activity: Activity): List<Rect> {
        val rects = mutableListOf<Rect>()
        fun walk(view: View) {
            // A view that is not VISIBLE cuts off its whole subtree, so marked children of a
            // hidden parent add nothing.
            if (view.visibility != View.VISIBLE) return
            if (view.getTag(R.id.tx_sensitive) == true) {
                val at = IntArray(2).also { view.getLocationInWindow(it) }
                // A view at (10, 20) sized 100 by 50 gives left 10, top 20, right 110 and bottom
                // 70.
                rects += Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return rects
    }
}
