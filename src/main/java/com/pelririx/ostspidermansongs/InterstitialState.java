/*
 * Int constants for the four moments an interstitial helper may run its pending action; the class
 * has no instances.
 */
package com.pelririx.ostspidermansongs;

/**
 * When an interstitial helper runs its pending action, as InterstitialHelperBase.getState() returns it.
 */
public final class InterstitialState {

    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_SHOWN = 2;
    public static final int RUN_ON_CLOSE = 3;

    private InterstitialState() {
    }
}
