/*
 * React view group whose moveTo clears another portal group and then moves every child of this
 * group into it, keeping their order.
 */
package com.belsavia.portal.views;

import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

public class PortalViewGroup extends ReactViewGroup {

  public PortalViewGroup(ThemedReactContext context) {
    super(context);
  }

  public void moveTo(PortalViewGroup target) {
    target.removeAllViews();

    // Index 0 is read again after each removal, so shifting indexes never skip a child; an empty
    // source leaves the target simply cleared.
    View current = this.getChildAt(0);

    while (current != null) {
      this.removeView(current);
      target.addView(current);
      current = this.getChildAt(0);
    }
  }
}
