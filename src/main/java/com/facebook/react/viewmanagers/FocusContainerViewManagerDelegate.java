/*
 * Routes React props for a focus-container view by name to the typed setters of its view manager.
 * When a prop's value is null, it picks a default: true for autoFocus and tvFocusable, false for
 * the trapFocus props, 0 for the nextFocus tags. Any other prop name goes to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class FocusContainerViewManagerDelegate<
    T extends View,
    U extends BaseViewManager<T, ? extends LayoutShadowNode> & FocusContainerViewManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public FocusContainerViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    // Matches exact prop names; a misspelled name falls through to the base delegate instead of
    // failing here.
    switch (propName) {
      case "autoFocus":
        mViewManager.setAutoFocus(view, value == null ? true : (boolean) value);
        break;
      case "nextFocusDownTag":
        // Numbers arrive as Double and are cut to int; for example 12.0 becomes 12. A non-null
        // value that is not a Double throws ClassCastException.
        mViewManager.setNextFocusDownTag(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "nextFocusLeftTag":
        mViewManager.setNextFocusLeftTag(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "nextFocusRightTag":
        mViewManager.setNextFocusRightTag(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "nextFocusUpTag":
        mViewManager.setNextFocusUpTag(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "trapFocusDown":
        mViewManager.setTrapFocusDown(view, value == null ? false : (boolean) value);
        break;
      case "trapFocusLeft":
        mViewManager.setTrapFocusLeft(view, value == null ? false : (boolean) value);
        break;
      case "trapFocusRight":
        mViewManager.setTrapFocusRight(view, value == null ? false : (boolean) value);
        break;
      case "trapFocusUp":
        mViewManager.setTrapFocusUp(view, value == null ? false : (boolean) value);
        break;
      case "tvFocusable":
        mViewManager.setTvFocusable(view, value == null ? true : (boolean) value);
        break;
      default:
        // Props not named above, for example common view props, are handled by
        // BaseViewManagerDelegate.
        super.setProperty(view, propName, value);
    }
  }
}
