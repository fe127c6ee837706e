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
    static final Class<?>[] SCREENS = {};

    /**
     * Their titles.
     */
    static final int[] TITLES = {};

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
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market241330().runIntent(this);
        }
    }
}
