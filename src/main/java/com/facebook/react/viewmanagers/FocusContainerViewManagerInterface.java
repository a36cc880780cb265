/*
 * Lists the typed prop setters that FocusContainerViewManagerDelegate calls, one per focus prop. A
 * view manager implements it to apply autofocus, directional next-focus targets, focus trapping
 * and TV focusability to its view.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface FocusContainerViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  /**
   * Receives values that are already typed and defaulted; the delegate does the casting and
   * supplies the null defaults.
   */
  void setAutoFocus(T view, boolean value);
  void setNextFocusDownTag(T view, int value);
  void setNextFocusLeftTag(T view, int value);
  void setNextFocusRightTag(T view, int value);
  void setNextFocusUpTag(T view, int value);
  void setTrapFocusDown(T view, boolean value);
  void setTrapFocusLeft(T view, boolean value);
  void setTrapFocusRight(T view, boolean value);
  void setTrapFocusUp(T view, boolean value);
  void setTvFocusable(T view, boolean value);
}
