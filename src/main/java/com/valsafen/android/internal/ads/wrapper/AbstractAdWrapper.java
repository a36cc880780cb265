package com.valsafen.android.internal.ads.wrapper;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.ads.AdBreak;

import pribenex.ads.ImaAdBreakWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for ad wrappers keeping the current ad break state.
 */
public abstract class AbstractAdWrapper {
    /**
     * Holds the ads still waiting to play; reset empties it.
     */
    public final ArrayList<ImaAdBreakWrapper> pendingAds = new ArrayList<>();
    protected boolean breakStarted;
    protected AdBreak currentAdBreak;

    public abstract void prepare();

    public abstract List<Ad> getAds();

    public abstract List<AdBreak> getAdBreaks();

    /**
     * Whether an ad break has started and not ended.
     */
    public boolean isPlaying() {
        return this.breakStarted;
    }

    public AdBreak getCurrentAdBreak() {
        return this.currentAdBreak;
    }

    /**
     * Clears the pending ads, drops the current break and sets the break-started flag to false, so
     * the wrapper holds no break state afterwards.
     */
    public void reset() {
        this.pendingAds.clear();
        this.clearCurrentAdBreak();
        this.clearBreakStarted();
    }

    /**
     * Only sets the break-started flag to false; the current break is left as it is.
     */
    public void clearBreakStarted() {
        this.breakStarted = false;
    }

    /**
     * Only drops the current break; the break-started flag is left as it is.
     */
    public void clearCurrentAdBreak() {
        this.currentAdBreak = null;
    }
}
