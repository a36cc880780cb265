package com.evrobex.apps;

/** What the Android build generates for the app: the flags its React Native entry point reads. */
public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
}
