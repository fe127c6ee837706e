/*
 * Checks under Robolectric how interstitial and banner ads drive the screens. A fake ad network is
 * told whether to fill, loads are answered by idling the main looper, and each test asserts when
 * the action passed to showWithCallback runs. tearDown resets the fill flag and clears the shared
 * AdManager.interstitial, so one test's ad does not carry over into the next.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.lantevel.ads.AdNetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Each test gets a fresh launcher activity, and the runs counter records how often the action
     * has been called.
     */
    private final Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
    private int runs;
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    /**
     * @return An interstitial whose load the ad network has answered.
     */
    private static InterstitialHelper loaded(boolean fill) {
        AdNetwork.setFill(fill);
        InterstitialHelper ad = new InterstitialHelper();
        ad.load();
        // The network answers on the main looper, so the load is only complete after that looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @After
    public void tearDown() {
        AdNetwork.setFill(false);
        AdManager.interstitial = null;
    }

    @Test
    public void launcherOpensTheScreenOnceTheInterstitialIsClosed() {
        AdNetwork.setFill(true);
        AdManager.loadContentAd(activity, new LinearLayout(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's screen is not started by the click itself; it appears only after the
        // next idle, which is when the interstitial is closed in this setup.
        shadowOf(((Activity000) activity).getListView()).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Audio296507.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerFillsTheSlot() {
        AdNetwork.setFill(true);
        LinearLayout slot = new LinearLayout(activity);
        AdManager.loadContentAd(activity, slot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, slot.getChildCount());
    }

    @Test
    public void nothingToShowRunsTheActionAtOnce() {
        assertFalse(loaded(false).showWithCallback(activity, action));
        assertEquals(1, runs);
    }

    @Test
    public void failedShowRunsTheActionAtOnce() {
        InterstitialHelper ad = loaded(true);
        // A finished activity makes the show fail, so showWithCallback returns false and still
        // runs the action.
        activity.finish();
        assertFalse(ad.showWithCallback(activity, action));
        assertEquals(1, runs);
    }

    @Test
    public void shownAdRunsTheActionOnReturn() {
        InterstitialHelper ad = loaded(true);
        assertTrue(ad.showWithCallback(activity, action));
        assertEquals(0, runs);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs);
    }
}
