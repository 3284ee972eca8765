/*
 * getSourceId yields the app-name resource id, which getAppName turns into text through the given
 * Context.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;

/**
 * The app's name, which share texts fall back to.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getSourceId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
