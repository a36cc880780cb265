/*
 * Tracks whether focus sits in a container view and reports each change to React as a
 * topContainerFocus or topContainerBlur event. It also steers directional focus search with
 * per-direction trap flags and next-focus tags. Attached containers share a static set, and each
 * one registers global focus and layout listeners that run the same reconcile check. A container
 * that gains focus asks all the others to recheck. Optional autoFocus makes the container a single
 * focus target that restores its last focused descendant.
 */
package com.belsavia.xtvtoolkit.focuscontainer

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.views.view.ReactViewGroup

class FocusContainerView(context: Context) : ReactViewGroup(context) {

  /**
   * True after a reconcile found focus on this view or inside it; events fire only when it flips,
   * so repeated callbacks send no duplicates.
   */
  private var hasFocusedDescendant = false

  private val globalFocusListener =
      ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> reconcileFocusState() }

  private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { reconcileFocusState() }

  private fun reconcileFocusState() {
    val currentFocus = rootView?.findFocus()
    val hasFocus = currentFocus != null && (currentFocus == this || isDescendant(currentFocus))
    if (hasFocus && !hasFocusedDescendant) {
      hasFocusedDescendant = true
      sendContainerEvent("topContainerFocus")
      // Other containers recheck at once. This recurses only through a container whose flag flips
      // to true, so nested containers stop after one round.
      broadcastReconcile()
    } else if (!hasFocus && hasFocusedDescendant) {
      hasFocusedDescendant = false
      sendContainerEvent("topContainerBlur")
    }
  }

  private fun broadcastReconcile() {
    instances.toList().forEach { container ->
      if (container !== this) {
        container.reconcileFocusState()
      }
    }
  }

  var nextFocusLeftTag: Int = View.NO_ID
  var nextFocusRightTag: Int = View.NO_ID
  var nextFocusUpTag: Int = View.NO_ID
  var nextFocusDownTag: Int = View.NO_ID
  var trapLeft = false
  var trapRight = false
  var trapUp = false
  var trapDown = false

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    instances.add(this)
    viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    // One deferred check after attach sets the flag even if no focus or layout event follows.
    post { reconcileFocusState() }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    instances.remove(this)
    viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
    viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    // Cleared without a blur event, so a detached container reports nothing.
    hasFocusedDescendant = false
  }

  private fun sendContainerEvent(eventName: String) {
    // With no ReactContext or dispatcher the event is dropped, but the flag has already flipped,
    // so the event is not resent.
    val reactContext = context as? ReactContext ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext, surfaceId) ?: return
    dispatcher.dispatchEvent(ContainerEvent(surfaceId, id, eventName))
  }

  private class ContainerEvent(
      surfaceId: Int,
      viewId: Int,
      private val name: String,
  ) : Event<ContainerEvent>(surfaceId, viewId) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = Arguments.createMap()
  }

  private fun isDescendant(view: View): Boolean {
    var parent = view.parent
    while (parent != null) {
      // The view itself is not counted, which is why reconcileFocusState also compares with this.
      if (parent === this) return true
      parent = parent.parent
    }
    return false
  }

  /**
   * With no trap and no tag in this direction, default search runs untouched. Otherwise a default
   * result inside the container wins; failing that, an untrapped tag jumps to that id anywhere in
   * the root; else focus stays on focused. Example: with trapRight set and the rightmost child
   * focused, default search finds a view outside, so focused is returned. With nextFocusRightTag
   * 42 and no trap, view 42 is returned, or focused if no such view exists.
   */
  override fun focusSearch(focused: View, direction: Int): View? {
    val isTrapped =
        when (direction) {
          View.FOCUS_LEFT -> trapLeft
          View.FOCUS_RIGHT -> trapRight
          View.FOCUS_UP -> trapUp
          View.FOCUS_DOWN -> trapDown
          else -> false
        }
    val nextTag =
        when (direction) {
          View.FOCUS_LEFT -> nextFocusLeftTag
          View.FOCUS_RIGHT -> nextFocusRightTag
          View.FOCUS_UP -> nextFocusUpTag
          View.FOCUS_DOWN -> nextFocusDownTag
          else -> NO_ID
        }

    if (!isTrapped && nextTag <= 0) {
      return super.focusSearch(focused, direction)
    }

    val next = super.focusSearch(focused, direction)
    if (next != null && isDescendant(next)) {
      return next
    }

    if (!isTrapped && nextTag > 0) {
      rootView.findViewById<View>(nextTag)?.let { return it }
    }

    return focused
  }

  /**
   * What react-native-tvos's ReactViewGroup.setAutoFocusTV gives, which stock React Native lacks:
   * focus coming from outside takes the container as one target and lands on the child that last
   * held focus in it, or else on its first focusable.
   */
  private var autoFocus = false
  private var lastFocused = WeakReference<View>(null)

  fun setAutoFocusTV(autoFocus: Boolean) {
    this.autoFocus = autoFocus
    // Forgets the remembered child on every toggle, so the next entry uses default focus.
    lastFocused = WeakReference(null)
  }

  override fun requestChildFocus(child: View?, focused: View?) {
    super.requestChildFocus(child, focused)
    // focused may be deeper than child; it is recorded only while autoFocus is on.
    if (autoFocus) lastFocused = WeakReference(focused)
  }

  override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
    // While no child holds focus, focus search sees only the container, so movement from outside
    // targets it and requestFocus below redirects. Once a child is focused, the normal descendant
    // list is used so movement inside works.
    if (autoFocus && focusedChild == null && descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
      views.add(this)
      return
    }
    super.addFocusables(views, direction, focusableMode)
  }

  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean =
      try {
        val last = lastFocused.get()
        // The remembered view must still be attached and inside this container; otherwise default
        // requestFocus runs.
        if (autoFocus && last != null && last.isAttachedToWindow && isDescendant(last)) {
          last.requestFocus()
        } else {
          super.requestFocus(direction, previouslyFocusedRect)
        }
      } catch (_: NullPointerException) {
        false
      }

  fun prepareForRecycle() {
    // autoFocus, lastFocused and instance registration are left as they are.
    hasFocusedDescendant = false
    nextFocusLeftTag = NO_ID
    nextFocusRightTag = NO_ID
    nextFocusUpTag = NO_ID
    nextFocusDownTag = NO_ID
    trapLeft = false
    trapRight = false
    trapUp = false
    trapDown = false
  }

  companion object {
    private val instances = mutableSetOf<FocusContainerView>()
  }
}
