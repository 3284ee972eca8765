/*
 * Opens the launcher activity and checks that its list has ten rows, with the first and last rows
 * showing those screens' titles. It also checks that tapping row 2 starts the matching screen
 * activity, identified by class name within the app's package.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() {
        // The run must use the application class the manifest declares, not a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio198005_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio206408_activity_title), list.getAdapter().getItem(9));

        // Position and id are both 2 and no view is passed; the activity's shadow then records
        // which screen the click started.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Audio206395", started.getComponent().getClassName());
    }
}
