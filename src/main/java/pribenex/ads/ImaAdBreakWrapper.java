/*
 * Carries the limits and start offset of one IMA ad pod and hands them out through the
 * GoogleImaAdBreak getters, always reporting GOOGLE_IMA as the integration and null for custom
 * integration and data.
 */
package pribenex.ads;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.valsafen.android.api.ads.ima.GoogleImaAdBreak;
import com.valsafen.android.api.event.ads.AdIntegrationKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one Google IMA ad pod as a ValsaFen ad break. The id is derived from the pod info, so a
 * break without pod info has no id.
 */
public final class ImaAdBreakWrapper implements GoogleImaAdBreak {
    public final int maxDuration;
    /**
     * Not final, so getMaxRemainingDuration returns whatever value was last assigned here, not
     * necessarily the constructor argument.
     */
    public double maxRemainingDuration;
    public final int timeOffset;
    public final ArrayList ads;
    public boolean played;
    public AdPodInfo imaAdPodInfo;

    public ImaAdBreakWrapper(final int maxDuration, final double maxRemainingDuration, final int timeOffset, AdPodInfo imaAdPodInfo) {
        this.maxDuration = maxDuration;
        this.maxRemainingDuration = maxRemainingDuration;
        this.timeOffset = timeOffset;
        // Starts empty; getAds hands out this same list, so ads added by callers through it stay
        // on the break.
        this.ads = new ArrayList();
        this.imaAdPodInfo = imaAdPodInfo;
    }

    @Override
    public final List getAds() {
        return this.ads;
    }

    @Override
    public final String getId() {
        AdPodInfo podInfo = this.imaAdPodInfo;
        // Boxing the index lets a missing pod info carry through as null instead of needing a
        // sentinel number.
        Integer podIndex;
        if (podInfo != null) {
            int index = podInfo.getPodIndex();
            podIndex = index;
        } else {
            podIndex = null;
        }

        // A pod index of 2 yields "2"; a null imaAdPodInfo yields null.
        if (podIndex != null) {
            return podIndex.toString();
        } else {
            return null;
        }
    }

    @Override
    public String getIdAsString() { return this.getId(); }

    @Override
    public AdPodInfo getImaAdPodInfo() {
        return this.imaAdPodInfo;
    }

    @Override
    public AdIntegrationKind getIntegration() {
        return AdIntegrationKind.GOOGLE_IMA;
    }

    @Override
    public int getMaxDuration() {
        return this.maxDuration;
    }

    @Override
    public double getMaxRemainingDuration() {
        return this.maxRemainingDuration;
    }

    @Override
    public int getTimeOffset() {
        return this.timeOffset;
    }

    @Override
    public String getCustomIntegration() {
        return null;
    }

    @Override
    public Object getCustomData() {
        return null;
    }
}
