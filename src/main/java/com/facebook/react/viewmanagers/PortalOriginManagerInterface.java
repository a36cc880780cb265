/*
 * Contract for the setter that PortalOriginManagerDelegate calls for the "destination" prop.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface PortalOriginManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setDestination(T view, String value);
}
