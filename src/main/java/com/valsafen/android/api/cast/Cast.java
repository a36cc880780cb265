/*
 * Exposes a player's Chromecast and a shortcut for whether it casts now.
 */
package com.valsafen.android.api.cast;

import com.valsafen.android.api.cast.chromecast.Chromecast;

/**
 * A player's casting: its Chromecast and whether it casts now.
 */
public interface Cast {
    Chromecast getChromecast();

    boolean isCasting();
}
