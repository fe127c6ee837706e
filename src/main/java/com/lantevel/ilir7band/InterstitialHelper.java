/*
 * Tracks one interstitial ad through IDLE, LOADING, READY and SHOWING. It moves between them on
 * load and show requests and on the ad network's callbacks.
 */
package com.lantevel.ilir7band;

import android.app.Activity;

import com.lantevel.ads.AdNetwork;

/**
 * The interstitial ad that {@link AdManager} keeps: loads one ad from the ad network at a time
 * and shows it.
 */
public class InterstitialHelper extends InterstitialHelperBase implements AdNetwork.Listener {
    private final AdNetwork.Interstitial ad = new AdNetwork.Interstitial(this);
    private int state = AdState.IDLE;

    @Override
    protected int getState() {
        return state;
    }

    /**
     * Requests a new ad unless one is loading or ready to show.
     */
    @Override
    protected void load() {
        // A request while LOADING or READY is ignored, so at most one ad is loading or waiting at
        // a time.
        if (state == AdState.IDLE || state == AdState.SHOWING) {
            state = AdState.LOADING;
            ad.load();
        }
    }

    @Override
    protected boolean isAvailable() {
        return state == AdState.READY;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return enabled && !activity.isFinishing();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        if (!isAvailable() || !canShow(activity)) {
            return false;
        }
        // SHOWING is set before show(), so a later load() may already request the next ad.
        state = AdState.SHOWING;
        ad.show(activity);
        return true;
    }

    @Override
    public void onLoaded() {
        state = AdState.READY;
    }

    @Override
    public void onFailedToLoad() {
        // Returning to IDLE lets the next load() try again.
        state = AdState.IDLE;
    }

    /**
     * The user is back from the ad.
     */
    @Override
    public void onDismissed() {
        onResumed();
    }
}
