package com.belsavia.portal.viewManagers;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.viewmanagers.PortalDestinationManagerDelegate;
import com.facebook.react.viewmanagers.PortalDestinationManagerInterface;
import com.belsavia.portal.utils.PortalRegistry;
import com.belsavia.portal.views.PortalDestinationGroup;
import com.belsavia.portal.views.PortalOriginGroup;

@ReactModule(name = PortalDestinationManager.REACT_CLASS)
public class PortalDestinationManager
        extends ViewGroupManager<PortalDestinationGroup>
        implements PortalDestinationManagerInterface<PortalDestinationGroup> {
  public static final String REACT_CLASS = "PortalDestination";

  private final PortalDestinationManagerDelegate<PortalDestinationGroup, PortalDestinationManager> mDelegate;
  private final PortalRegistry mRegistry;

  public PortalDestinationManager(PortalRegistry registry) {
    mDelegate = new PortalDestinationManagerDelegate<>(this);
    mRegistry = registry;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public PortalDestinationGroup createViewInstance(ThemedReactContext ctx) {
    // Every destination view shares the registry that the package handed to this manager.
    return new PortalDestinationGroup(ctx, mRegistry);
  }

  protected ViewManagerDelegate<PortalDestinationGroup> getDelegate() {
    return mDelegate;
  }

  @Override
  public void onDropViewInstance(PortalDestinationGroup view) {
    // Before the base class releases the view, the origin registered under its name is given a
    // null destination, so it no longer targets a view being dropped. If no origin is registered
    // under the name, there is nothing to clear. The view then leaves the registry.
    final PortalOriginGroup originGroup = mRegistry.getOrigin(view.getName());
    if (originGroup != null) {
      originGroup.setDestination(null);
    }
    view.setName(null);
    super.onDropViewInstance(view);
  }

  @Override
  @ReactProp(name = "name")
  public void setName(PortalDestinationGroup view, String name) {
    view.setName(name);
  }
}
