/*
 * Checks which link the launcher's store row opens, depending on the installer package and on what
 * the device can resolve. openStoreLink clicks the last row and asserts that exactly one activity
 * was started. onlyABrowserOpens registers a browser for the web link alone and turns on activity
 * checking, so the store's own scheme no longer resolves and the code falls back to the web form.
 * The last test swaps the sublink string for one without an app id and expects a toast and no
 * started activity.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * Chooses the store link on the launcher and returns the activity it started.
     */
    private static Intent openStoreLink() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Exactly one activity may be started per click, even when a fallback was needed.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        return intent;
    }

    /**
     * Leaves the device with no store app: only a browser opens the web link.
     */
    private static void onlyABrowserOpens(String web) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checking on, starting an intent that nothing resolves fails instead of being
        // recorded as started.
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void fallsBackToTheWebLinkWhenNoStoreAppAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        String web = "http://play.google.com/store/apps/details?id=com.lantevel.ilir7band";
        onlyABrowserOpens(web);
        assertEquals(web, openStoreLink().getDataString());
    }

    @Test
    public void samsungFormOpensTheSamsungStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The installer package name picks which store's link form is built.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.sec.android.app.samsungapps");
        assertEquals("samsungapps://ProductDetail/com.lantevel.ilir7band", openStoreLink().getDataString());
    }

    @Test
    public void amazonFormOpensTheAppInTheStoreAppOrOnTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=com.lantevel.ilir7band", openStoreLink().getDataString());

        String web = "http://www.amazon.com/gp/mas/dl/android?p=com.lantevel.ilir7band";
        // With the same installer and only a browser available, the link falls back to that
        // store's web address.
        onlyABrowserOpens(web);
        assertEquals(web, openStoreLink().getDataString());
    }

    @Test
    public void amazonFormWithoutIdShowsToast() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        Resources shipped = app.getResources();
        // These resources return an id-less sublink for that one string and the shipped value for
        // every other string.
        Resources noId = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market241330_sublink ? "developer?name=Lantevel" : super.getString(id);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return noId;
            }
        };
        new Market241330().runIntent(context);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // No activity is started when the link cannot be built.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
