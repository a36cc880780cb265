/*
 * Climbs parent links from the view, and the climb ends at the top of the hierarchy, whose parent
 * is not a View.
 */
package com.belsavia.xtvtoolkit.scrollfix

import android.view.View

/** True when [view] is [ancestor] itself or lies somewhere below it in the view tree. */
fun isDescendantOf(view: View, ancestor: View): Boolean {
  var current: View? = view
  while (current != null) {
    if (current === ancestor) return true
    current = current.parent as? View
  }
  return false
}
