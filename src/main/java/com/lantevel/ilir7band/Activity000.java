package com.lantevel.ilir7band;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: the parent of every playlist screen (R.array.activity_000_classes). Lists the
 * screens and the store link, and opens the one chosen.
 */
public class Activity000 extends ListActivity {

    /**
     * The playlist screens, in the order shown.
     */
    static final Class<?>[] SCREENS = {
            Audio296507.class,
            Audio296508.class,
            Audio296509.class,
            Audio296510.class,
            Audio296513.class,
            Audio296514.class,
            Audio296515.class,
            Audio296516.class,
            Audio296517.class,
            Audio296518.class,
            Audio296519.class,
            Audio296521.class,
            Audio296522.class,
            Audio296523.class,
            Audio296524.class};

    /**
     * Their titles.
     */
    static final int[] TITLES = {
            R.string.Audio296507_activity_title,
            R.string.Audio296508_activity_title,
            R.string.Audio296509_activity_title,
            R.string.Audio296510_activity_title,
            R.string.Audio296513_activity_title,
            R.string.Audio296514_activity_title,
            R.string.Audio296515_activity_title,
            R.string.Audio296516_activity_title,
            R.string.Audio296517_activity_title,
            R.string.Audio296518_activity_title,
            R.string.Audio296519_activity_title,
            R.string.Audio296521_activity_title,
            R.string.Audio296522_activity_title,
            R.string.Audio296523_activity_title,
            R.string.Audio296524_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) {
            names[i] = getString(TITLES[i]);
        }
        names[SCREENS.length] = getString(R.string.Market241330_activity_title);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        if (position < SCREENS.length) {
            // The screen opens once the interstitial, if one is ready, is closed.
            final Intent intent = new Intent(this, SCREENS[position]);
            Runnable open = new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            };
            if (AdManager.interstitial != null) {
                AdManager.interstitial.showWithCallback(this, open);
            } else {
                open.run();
            }
        } else {
            new Market241330().runIntent(this);
        }
    }
}
