/*
 * Builds a UITree by a depth-first walk from the decor view. Each visible view becomes a Root node
 * with its class, window rect, enabled and focused flags and sensitive mark, and the tree is
 * stamped with the current UTC time. The node count and truncation flag are shared by every level
 * of the nested walk.
 */
package com.evrarel.capture

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.evrarel.EvraRel
import com.evrarel.R
import com.evrarel.protocol.generated.NodeKind
import com.evrarel.protocol.generated.Rect
import com.evrarel.protocol.generated.RendererHint
import com.evrarel.protocol.generated.Root
import com.evrarel.protocol.generated.SafeProp
import com.evrarel.protocol.generated.UITree
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The visible views of the activity's window as a [UITree], within the config's depth and node caps. */
object UITreeCapture {
    /** Null while the SDK is not started; truncated is true when a cap left views out. */
    fun captureForActivity(activity: Activity): UITree? {
        val config = EvraRel.getCurrentConfig() ?: return null
        var nodes = 0
        var truncated = false
        fun node(view: View, depth: Int): Root {
            // Counted on entry, so the root always counts, even under a zero node cap.
            nodes++
            val children = mutableListOf<Root>()
            if (view is ViewGroup) for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                // Hidden children are left out without marking the tree truncated.
                if (child.visibility != View.VISIBLE) continue
                // Checked before each visible child. With uiTreeMaxDepth 3 the deepest nodes sit
                // at depth 2, and once nodes reaches the cap, the break ends this level and every
                // later check fails too.
                if (depth + 1 >= config.uiTreeMaxDepth || nodes >= config.uiTreeMaxNodes) {
                    truncated = true
                    break
                }
                children += node(child, depth + 1)
            }
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            return Root(
                children = children,
                componentType = view.javaClass.name,
                // React Native gives a view its react tag as id; resource ids carry a package byte.
                identifiers = if (view.id > 0 && view.id ushr 24 == 0) mapOf("reactTag" to view.id.toString()) else emptyMap(),
                nodeKind = NodeKind.View,
                rect = Rect(height = view.height.toDouble(), width = view.width.toDouble(), x = at[0].toDouble(), y = at[1].toDouble()),
                safeProps = mapOf("enabled" to SafeProp.BoolValue(view.isEnabled), "focused" to SafeProp.BoolValue(view.isFocused)),
                sensitive = if (view.getTag(R.id.tx_sensitive) == true) true else null,
            )
        }
        val root = node(activity.window.decorView, 0)
        // Only a truncated tree carries true; otherwise truncated is null, never false.
        return UITree(capturedAt = isoTimestamp(), rendererHint = RendererHint.Android, root = root, truncated = if (truncated) true else null)
    }
}

/** Now, as ISO 8601 in UTC. */
internal fun isoTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
