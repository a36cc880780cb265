/*
 * View manager for the "PortalOrigin" component: it creates PortalOriginGroup views bound to the
 * shared PortalRegistry and forwards the "destination" prop to them, with prop updates routed
 * through the generated delegate returned by getDelegate.
 */
package com.belsavia.portal.viewManagers;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.viewmanagers.PortalOriginManagerDelegate;
import com.facebook.react.viewmanagers.PortalOriginManagerInterface;
import com.belsavia.portal.utils.PortalRegistry;
import com.belsavia.portal.views.PortalOriginGroup;

@ReactModule(name = PortalOriginManager.REACT_CLASS)
public class PortalOriginManager
        extends ViewGroupManager<PortalOriginGroup>
        implements PortalOriginManagerInterface<PortalOriginGroup> {
  public static final String REACT_CLASS = "PortalOrigin";

  private final PortalOriginManagerDelegate<PortalOriginGroup, PortalOriginManager> mDelegate;
  private final PortalRegistry mRegistry;

  /**
   * The package passes this same registry instance to PortalDestinationManager, whose drop
   * handling looks origins up in it.
   */
  public PortalOriginManager(PortalRegistry registry) {
    mDelegate = new PortalOriginManagerDelegate<>(this);
    mRegistry = registry;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public PortalOriginGroup createViewInstance(ThemedReactContext ctx) {
    return new PortalOriginGroup(ctx, mRegistry);
  }

  protected ViewManagerDelegate<PortalOriginGroup> getDelegate() {
    return mDelegate;
  }

  @Override
  @ReactProp(name = "destination")
  public void setDestination(PortalOriginGroup view, String destination) {
    view.setDestination(destination);
  }
}
