/*
 * Checks the launcher list: one row per entry in Activity000.SCREENS plus a final store-link row,
 * whose click must start a VIEW intent for the app's store page.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsScreensAndOpensTheStoreLink() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        int count = list.getAdapter().getCount();
        // The extra row is the store link, found at index count - 1.
        assertEquals(Activity000.SCREENS.length + 1, count);
        assertEquals(launcher.getString(R.string.Market241330_activity_title), list.getAdapter().getItem(count - 1));
        shadowOf(list).performItemClick(count - 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The app id in the link is this package's name.
        assertEquals("market://details?id=com.lantevel.ilir7band", intent.getDataString());
    }
}
