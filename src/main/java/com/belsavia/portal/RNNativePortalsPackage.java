/*
 * Adds the portal view managers to React Native and returns empty lists for native modules and
 * JavaScript modules, so RNNativePortalsModule is not registered by this package.
 */
package com.belsavia.portal;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.belsavia.portal.utils.PortalRegistry;
import com.belsavia.portal.viewManagers.PortalDestinationManager;
import com.belsavia.portal.viewManagers.PortalOriginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RNNativePortalsPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // One registry, built from two empty hash maps, is shared by both managers, so destination and
    // origin views created by either manager can find each other through it.
    PortalRegistry portalRegistry = new PortalRegistry(new HashMap<>(), new HashMap <> ());
    return Arrays.<ViewManager>asList(
      new PortalDestinationManager(portalRegistry),
      new PortalOriginManager(portalRegistry)
    );
  }

  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
