/*
 * Contract for the setter that PortalDestinationManagerDelegate calls for the "name" prop.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface PortalDestinationManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setName(T view, String value);
}
