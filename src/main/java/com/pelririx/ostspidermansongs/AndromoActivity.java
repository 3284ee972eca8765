/*
 * Base screen whose subclasses override small hooks (parent reachability, toolbar use, parent
 * class names) and supply their layout through the abstract setContentView(). onCreate,
 * onPostCreate and onOptionsItemSelected read these hooks, and an Up press restarts the first
 * parent class. ActivityHelper answers reachability from the parent-name array alone.
 */
package com.pelririx.ostspidermansongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate calls the screen's setContentView() hook, then sets the layout's
 * R.id.toolbar as the action bar, with Up to the first parent class when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A subclass returning true here must also return at least one name from
     * getParentClassNamesArray, because an Up press reads element 0 of that array.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * Each screen must inflate its layout here, because onCreate looks up R.id.toolbar right after
     * this call; a layout without that id gets no toolbar set.
     */
    protected abstract void setContentView();

    /** Called with the toolbar's palette colours once the screen's views exist; -1 = none. */
    protected void onToolbarSwatchReady(int swatch, int content) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The screens inflate their controls in their own onCreate, so the colours come after it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * This takes different parameters from the framework callback, so it overrides nothing and
     * answers true whatever it is given.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP brings back an existing parent instance and clears the screens above it;
            // finish() then ends this screen as well.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /** Whether the activity names a parent that Up can go to. */
        public boolean isReachable(Activity activity, String theme) {
            // The theme argument is ignored, and any activity that is not an AndromoActivity
            // counts as unreachable.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
