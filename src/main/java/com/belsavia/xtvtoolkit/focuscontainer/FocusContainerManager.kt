/*
 * Creates FocusContainerView instances for React and copies each focus and border prop onto them.
 * Prop updates arrive through the generated delegate, which calls the matching setter below. Focus
 * props are stored on the view, where its focus search and focus handling read them later, while
 * corner radii go to BackgroundStyleApplicator. When a view is dropped, its focus routing is
 * cleared before the base manager runs.
 */
package com.belsavia.xtvtoolkit.focuscontainer

import com.facebook.react.uimanager.BackgroundStyleApplicator
import com.facebook.react.uimanager.LengthPercentage
import com.facebook.react.uimanager.LengthPercentageType
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.style.BorderRadiusProp
import com.facebook.react.viewmanagers.FocusContainerViewManagerDelegate
import com.facebook.react.viewmanagers.FocusContainerViewManagerInterface
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager
import com.facebook.yoga.YogaConstants

class FocusContainerManager :
    ReactViewManager(),
    FocusContainerViewManagerInterface<ReactViewGroup> {

  /**
   * Built from this manager, the delegate maps each incoming prop name to one of the setter
   * overrides; getDelegate must return it for those setters to be called.
   */
  private val delegate: ViewManagerDelegate<ReactViewGroup> =
      FocusContainerViewManagerDelegate(this)

  override fun getName(): String = REACT_CLASS

  override fun getDelegate(): ViewManagerDelegate<ReactViewGroup> = delegate

  /**
   * Every view made here is a FocusContainerView, which is what lets the setters below cast
   * without a check; any other ReactViewGroup passed to them would throw ClassCastException.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): ReactViewGroup =
      FocusContainerView(reactContext)

  override fun onDropViewInstance(view: ReactViewGroup) {
    (view as? FocusContainerView)?.prepareForRecycle()
    super.onDropViewInstance(view)
  }

  /**
   * Stored as given; the view treats any tag of zero or below as unset.
   */
  override fun setNextFocusLeftTag(view: ReactViewGroup, value: Int) {
    (view as FocusContainerView).nextFocusLeftTag = value
  }

  override fun setNextFocusRightTag(view: ReactViewGroup, value: Int) {
    (view as FocusContainerView).nextFocusRightTag = value
  }

  override fun setNextFocusUpTag(view: ReactViewGroup, value: Int) {
    (view as FocusContainerView).nextFocusUpTag = value
  }

  override fun setNextFocusDownTag(view: ReactViewGroup, value: Int) {
    (view as FocusContainerView).nextFocusDownTag = value
  }

  /**
   * A trapped direction keeps focus inside the container when no child lies that way, and it
   * overrides any next-focus tag for that direction.
   */
  override fun setTrapFocusLeft(view: ReactViewGroup, value: Boolean) {
    (view as FocusContainerView).trapLeft = value
  }

  override fun setTrapFocusRight(view: ReactViewGroup, value: Boolean) {
    (view as FocusContainerView).trapRight = value
  }

  override fun setTrapFocusUp(view: ReactViewGroup, value: Boolean) {
    (view as FocusContainerView).trapUp = value
  }

  override fun setTrapFocusDown(view: ReactViewGroup, value: Boolean) {
    (view as FocusContainerView).trapDown = value
  }

  /**
   * Works on any ReactViewGroup, with no cast. True lets descendants take focus before the
   * container itself. False blocks all descendants and makes the container unfocusable, which also
   * turns off the view's autoFocus single-target behaviour.
   */
  override fun setTvFocusable(view: ReactViewGroup, value: Boolean) {
    view.descendantFocusability = if (value) {
      android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
    } else {
      android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    view.isFocusable = value
  }

  override fun setAutoFocus(view: ReactViewGroup, value: Boolean) {
    (view as FocusContainerView).setAutoFocusTV(value)
  }

  // Per-corner border radius, applied through BackgroundStyleApplicator.

  override fun setBorderRadius(view: ReactViewGroup, borderRadius: Float) {
    BackgroundStyleApplicator.setBorderRadius(
        view,
        BorderRadiusProp.BORDER_RADIUS,
        borderRadiusFrom(borderRadius),
    )
  }

  override fun setBorderTopLeftRadius(view: ReactViewGroup, borderRadius: Float) {
    BackgroundStyleApplicator.setBorderRadius(
        view,
        BorderRadiusProp.BORDER_TOP_LEFT_RADIUS,
        borderRadiusFrom(borderRadius),
    )
  }

  override fun setBorderTopRightRadius(view: ReactViewGroup, borderRadius: Float) {
    BackgroundStyleApplicator.setBorderRadius(
        view,
        BorderRadiusProp.BORDER_TOP_RIGHT_RADIUS,
        borderRadiusFrom(borderRadius),
    )
  }

  override fun setBorderBottomLeftRadius(view: ReactViewGroup, borderRadius: Float) {
    BackgroundStyleApplicator.setBorderRadius(
        view,
        BorderRadiusProp.BORDER_BOTTOM_LEFT_RADIUS,
        borderRadiusFrom(borderRadius),
    )
  }

  override fun setBorderBottomRightRadius(view: ReactViewGroup, borderRadius: Float) {
    BackgroundStyleApplicator.setBorderRadius(
        view,
        BorderRadiusProp.BORDER_BOTTOM_RIGHT_RADIUS,
        borderRadiusFrom(borderRadius),
    )
  }

  // NaN / undefined means "not provided" and clears that corner.
  private fun borderRadiusFrom(value: Float): LengthPercentage? =
      if (value.isNaN() || value == YogaConstants.UNDEFINED) {
        null
      } else {
        // Always a point length, never a percentage, so 8f becomes LengthPercentage(8f, POINT).
        LengthPercentage(value, LengthPercentageType.POINT)
      }

  companion object {
    /**
     * Returned by getName; it must match the component name used on the JavaScript side.
     */
    const val REACT_CLASS = "FocusContainerView"
  }
}
