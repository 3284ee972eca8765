package com.pelririx.ostspidermansongs;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The ad service is not part of this build: no ads are loaded or
 * shown, and nothing goes over the network. The screens' calls are accepted and do nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize(Context context) {
    }

    /** Would load a content ad into the container (which may be null). */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would re-arm the ads. */
    public static void refresh() {
    }
}
