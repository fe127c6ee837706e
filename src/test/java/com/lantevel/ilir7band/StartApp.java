/*
 * Starts the app under Robolectric by hand: it serves tracks with a TrackServer, registers the
 * services, opens the launcher and prints its visible text. When the choose property is set, it
 * clicks that entry, prints the started intent, and opens and prints the screen from
 * Activity000.SCREENS at the same position.
 */
package com.lantevel.ilir7band;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (not part of the test run): opens the launcher and prints
 * what it shows; with -Dchoose=N it chooses entry N and prints the screen that opens.
 * Run: mvn -q test -Dtest=StartApp [-Dchoose=0]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackServer server = new TrackServer(RuntimeEnvironment.getApplication());
        Host host = new Host();
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        print(launcher);
        String choose = System.getProperty("choose");
        if (choose != null) {
            ListView list = launcher.getListView();
            // A value that is not a whole number makes parseInt throw and the run fails.
            shadowOf(list).performItemClick(Integer.parseInt(choose));
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            System.out.println("-> " + intent);
            // With no intent, or one without a component, the intent is printed but no screen is
            // opened.
            if (intent != null && intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Activity000.SCREENS[Integer.parseInt(choose)];
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                host.run();
                print(activity);
            }
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            // Every row, shown or scrolled away.
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Asks the adapter for a new view of each row with a null convertView, so rows off
                // screen are printed too, and shown rows are not printed a second time as
                // children.
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
