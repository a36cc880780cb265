/*
 * An origin registers itself under its destination's name and hands its children over when that
 * destination is already registered. The destination's setName does the same from its side, so
 * either may appear first, and addView keeps later children with the rest.
 */
package com.belsavia.portal.views;

import android.view.View;

import com.belsavia.portal.utils.PortalRegistry;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The origin of a portal: its children are shown in the destination that its destination prop
 * names, while that destination is there, and in the origin itself otherwise.
 */
public class PortalOriginGroup extends PortalViewGroup {
  private final PortalRegistry mRegistry;
  private String mDestination;

  public PortalOriginGroup(ThemedReactContext context, PortalRegistry registry) {
    super(context);
    mRegistry = registry;
  }

  /**
   * The destination it leaves gives the children back; the new one, if it is registered, takes
   * them. A null name leaves them here.
   */
  public void setDestination(String name) {
    // Only while the registry still maps the old name to this origin does it unregister and take
    // the children back, so a displaced origin leaves the newer one alone.
    if (mDestination != null && mRegistry.getOrigin(mDestination) == this) {
      mRegistry.removeOrigin(mDestination);
      PortalDestinationGroup previous = mRegistry.getDestination(mDestination);
      // Cleared before the move, so any addView here during it takes the super path rather than
      // being forwarded to the old destination.
      mDestination = null;
      if (previous != null) {
        previous.moveTo(this);
      }
    }
    mDestination = name;
    if (name == null) {
      return;
    }
    mRegistry.putOrigin(name, this);
    PortalDestinationGroup destination = mRegistry.getDestination(name);
    if (destination != null) {
      moveTo(destination);
    }
  }

  /** A child that React adds while the destination holds the others goes there too. */
  @Override
  public void addView(View child, int index, LayoutParams params) {
    // Looked up on every call, so a destination that registers or leaves later is seen at once.
    PortalDestinationGroup destination = mDestination == null ? null : mRegistry.getDestination(mDestination);
    if (destination != null) {
      destination.addView(child, index, params);
    } else {
      super.addView(child, index, params);
    }
  }
}
