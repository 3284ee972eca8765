/*
 * Builds the launcher list from string resources and starts the activity named for the row tapped.
 * The activity serves as its own item-click listener.
 */
package com.pelririx.ostspidermansongs;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    /**
     * SCREENS and TITLES are parallel arrays where list position i shows TITLES[i] and opens
     * SCREENS[i], so both must keep the same length and order.
     */
    private static final String[] SCREENS = {"Audio198005", "Audio206394", "Audio206395",
            "Audio206397", "Audio206398", "Audio206402", "Audio206403", "Audio206405",
            "Audio206407", "Audio206408"};
    private static final int[] TITLES = {R.string.Audio198005_activity_title,
            R.string.Audio206394_activity_title, R.string.Audio206395_activity_title,
            R.string.Audio206397_activity_title, R.string.Audio206398_activity_title,
            R.string.Audio206402_activity_title, R.string.Audio206403_activity_title,
            R.string.Audio206405_activity_title, R.string.Audio206407_activity_title,
            R.string.Audio206408_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_list);
        // Titles are resolved from resource ids at run time so they follow the device language.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is the package name plus the simple name, so position 0 opens the
        // package's Audio198005 activity.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
