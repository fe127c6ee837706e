package com.lantevel.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for an ad network: it makes no network call and shows no real ad. Each request is
 * answered on the main thread, with "no fill" unless a test has called {@link #setFill(boolean)}
 * to have ads served; a served interstitial, once shown, reports itself dismissed.
 */
public final class AdNetwork {

    private static boolean fill;

    /**
     * @param fill true to serve an ad on each request, false to answer "no fill".
     */
    public static void setFill(boolean fill) {
        AdNetwork.fill = fill;
    }

    /**
     * Requests a banner; a served one is added to the slot.
     */
    public static void loadBanner(final LinearLayout slot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    TextView banner = new TextView(slot.getContext());
                    banner.setText("Ad");
                    slot.addView(banner);
                }
            }
        });
    }

    /**
     * What an interstitial tells its owner.
     */
    public interface Listener {
        void onLoaded();

        void onFailedToLoad();

        void onDismissed();
    }

    /**
     * A full-screen ad.
     */
    public static class Interstitial {
        private final Listener listener;

        public Interstitial(Listener listener) {
            this.listener = listener;
        }

        public void load() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (fill) {
                        listener.onLoaded();
                    } else {
                        listener.onFailedToLoad();
                    }
                }
            });
        }

        /**
         * Shows the loaded ad, which is dismissed at once.
         */
        public void show(Activity activity) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDismissed();
                }
            });
        }
    }
}
