/*
 * A destination registers itself under its name and pulls in the children of the origin already
 * registered there. Renaming first hands the children back to the old name's origin, mirroring the
 * steps that PortalOriginGroup.setDestination takes from the other side.
 */
package com.belsavia.portal.views;

import com.belsavia.portal.utils.PortalRegistry;
import com.facebook.react.uimanager.ThemedReactContext;

/** The destination of a portal: it shows the children of the origin that names it. */
public class PortalDestinationGroup extends PortalViewGroup {
  private final PortalRegistry mRegistry;
  private String mName;

  public PortalDestinationGroup(ThemedReactContext context, PortalRegistry registry) {
    super(context);
    mRegistry = registry;
  }

  public String getName() {
    return mName;
  }

  /**
   * The origin of the name it leaves gets its children back; the origin that names the new one
   * moves its children here.
   */
  public void setName(String name) {
    // Only the registered owner unregisters, so a destination that a later one replaced under the
    // same name leaves the newer registration in place.
    if (mName != null && mRegistry.getDestination(mName) == this) {
      mRegistry.removeDestination(mName);
      PortalOriginGroup origin = mRegistry.getOrigin(mName);
      if (origin != null) {
        moveTo(origin);
      }
    }
    mName = name;
    if (name == null) {
      return;
    }
    mRegistry.putDestination(name, this);
    PortalOriginGroup origin = mRegistry.getOrigin(name);
    if (origin != null) {
      origin.moveTo(this);
    }
  }
}
