package com.lantevel.ilir7band;

import android.app.Activity;
import android.widget.LinearLayout;

import com.lantevel.ads.AdNetwork;

/**
 * The app's ads, from the ad network: a banner in each screen's contentAdLayout and one
 * interstitial for the whole app.
 */
public class AdManager {

    /**
     * The interstitial, made by the first screen that loads its ads.
     */
    static InterstitialHelper interstitial;

    /**
     * Puts a banner into the screen's ad layout and loads the interstitial.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        AdNetwork.loadBanner(contentAdLayout);
        if (interstitial == null) {
            interstitial = new InterstitialHelper();
        }
        refresh();
    }

    /**
     * Loads a new interstitial unless one is loading or ready to show.
     */
    public static void refresh() {
        if (interstitial != null) {
            interstitial.load();
        }
    }
}
