package com.lantevel.ilir7band;

/**
 * The states of an interstitial ad, as {@link InterstitialHelperBase#getState()} reports them.
 */
public class AdState {
    /** No ad loaded or loading. */
    public static final int IDLE = 0;
    /** An ad is requested. */
    public static final int LOADING = 1;
    /** An ad is loaded and can be shown. */
    public static final int READY = 2;
    /** An ad is on screen. */
    public static final int SHOWING = 3;
}
