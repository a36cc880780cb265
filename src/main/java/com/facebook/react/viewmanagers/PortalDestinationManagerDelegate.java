/*
 * Routes the "name" prop of a portal destination view to its view manager's setName and passes
 * every other prop to the base delegate. A null value is passed on as null, and a non-String value
 * throws ClassCastException at the cast.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class PortalDestinationManagerDelegate<
    T extends View,
    U extends BaseViewManager<T, ? extends LayoutShadowNode> & PortalDestinationManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public PortalDestinationManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "name":
        // Unlike the focus delegate, there is no default here, so implementations must accept
        // null.
        mViewManager.setName(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
