package com.valsafen.android.internal.ads.wrapper;

import com.valsafen.android.api.ads.AdBreak;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for ad wrappers keeping the current ad break state.
 */
public abstract class AbstractAdWrapper {
    /**
     * Holds the ads still waiting to play; reset empties it.
     */
    public final ArrayList pendingAds = new ArrayList();
    public AdBreak breakStarted;
    public boolean currentAdBreak;

    public abstract void prepare();

    public abstract List getAds();

    public abstract List getAdBreaks();

    public boolean isCurrentAdBreak() {
        return this.currentAdBreak;
    }

    public AdBreak getBreakStarted() {
        return this.breakStarted;
    }

    /**
     * Clears the pending ads, drops the stored break reference and sets the current-break flag to
     * false, so the wrapper holds no break state afterwards.
     */
    public void reset() {
        this.pendingAds.clear();
        this.clearCurrentAdBreak();
        this.clearBreakStarted();
    }

    /**
     * Only sets the current-break flag to false; the stored break is left as it is.
     */
    public void clearBreakStarted() {
        this.currentAdBreak = false;
    }

    /**
     * Only drops the stored break reference; the current-break flag is left as it is.
     */
    public void clearCurrentAdBreak() {
        this.breakStarted = null;
    }
}
