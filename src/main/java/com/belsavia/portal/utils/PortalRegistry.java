/*
 * Two maps keyed by destination name let a portal origin and its destination find each other
 * whichever is created first: each side registers itself under the name and looks the other up.
 * The maps are kept by reference as passed in. A name holds at most one origin and one
 * destination, and a later put replaces the earlier one.
 */
package com.belsavia.portal.utils;

import com.belsavia.portal.views.PortalDestinationGroup;
import com.belsavia.portal.views.PortalOriginGroup;

import java.util.Map;

/**
 * The portal origins and destinations, each under the destination name that joins them. One
 * registry is shared by both view managers.
 */
public class PortalRegistry {
  private final Map<String, PortalOriginGroup> mOrigins;
  private final Map<String, PortalDestinationGroup> mDestinations;

  public PortalRegistry(Map<String, PortalOriginGroup> origins, Map<String, PortalDestinationGroup> destinations) {
    mOrigins = origins;
    mDestinations = destinations;
  }

  public PortalOriginGroup getOrigin(String name) {
    // Null when nothing is registered under the name, which both view groups take to mean the
    // other side is absent.
    return mOrigins.get(name);
  }

  public PortalDestinationGroup getDestination(String name) {
    return mDestinations.get(name);
  }

  public void putOrigin(String name, PortalOriginGroup origin) {
    mOrigins.put(name, origin);
  }

  public void removeOrigin(String name) {
    mOrigins.remove(name);
  }

  public void putDestination(String name, PortalDestinationGroup destination) {
    mDestinations.put(name, destination);
  }

  public void removeDestination(String name) {
    mDestinations.remove(name);
  }
}
