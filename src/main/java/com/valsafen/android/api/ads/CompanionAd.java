/*
 * Read-only getters for a companion ad's resource, click target, slot and size.
 */
package com.valsafen.android.api.ads;

/**
 * An ad shown beside the main ad.
 */
public interface CompanionAd {
    String getResourceURI();

    String getClickThrough();

    String getType();

    String getAdSlotId();

    String getAltText();

    int getWidth();

    int getHeight();
}
