/*
 * Ties a caller's pending action and audio playback to an interstitial. Subclasses report a state
 * and try to show it. show runs the action before, after or instead of the interstitial, or leaves
 * it for onAdShown or onAdClosed, and AdManager.refresh follows each of these points.
 * startAudioService asks AudioService to pause, and a receiver stores the item from the next
 * Paused broadcast. resumeAudioService later unregisters that receiver and sends the stored item
 * back to be played. All the audio fields are static, so every helper instance shares them.
 */
package com.pelririx.ostspidermansongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    /**
     * Item reported by the Paused broadcast; it is cleared once resumeAudioService sends it back.
     */
    static AudioItem pausedItem;
    /**
     * True only while a pause request waits for its broadcast, so later Paused broadcasts do not
     * replace the stored item.
     */
    static boolean awaitingPausedItem;

    /**
     * Action handed to show; runPendingAction nulls it after running, so a later trigger for the
     * same show does nothing.
     */
    private Runnable pendingAction;

    /**
     * Kept so resumeAudioService can reach the service and unregister the receiver without being
     * given a context.
     */
    private static Context appContext;
    private static boolean serviceExists;
    private static AudioServiceReceiver stateReceiver;

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isAdLoaded();

    protected abstract boolean isAdReady(Activity activity);

    protected abstract int getState();

    protected void onActivityCreated(Activity activity) {}

    protected void onActivityStarted(Activity activity) {}

    protected void onActivityStopped(Activity activity) {}

    /**
     * Worked cases: RUN_BEFORE_SHOW runs the action before tryShow, and RUN_AFTER_SHOW runs it
     * afterwards whether or not anything appeared. Any other state runs it here only when tryShow
     * fails; otherwise the action waits for onAdShown or onAdClosed.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // The state decides when the pending action runs relative to the interstitial
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();

            AdManager.refresh();
        }

        boolean shown = tryShow(activity);
        // A failed show runs the action at once so the caller still proceeds; under
        // RUN_BEFORE_SHOW the action is already null, so only the refresh happens.
        if (!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();

            AdManager.refresh();
        }

        return shown;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        // RUN_ON_SHOWN is checked here too, so the action still runs if close arrives without a
        // shown callback; if onAdShown already ran it, the null action makes this a no-op.
        if (getState() == InterstitialState.RUN_ON_CLOSE || getState() == InterstitialState.RUN_ON_SHOWN) {
            runPendingAction();
        }

        AdManager.refresh();
    }

    protected final void onAdShown() {
        if (getState() == InterstitialState.RUN_ON_SHOWN) {
            runPendingAction();
        }

        AdManager.refresh();
    }

    // Asks the audio service to pause and waits for the broadcast carrying the paused item
    protected static void startAudioService(Context context) {
        appContext = context;

        // Registering before the start request means the Paused broadcast cannot arrive before
        // anything is listening.
        registerStateReceiver(context);

        awaitingPausedItem = true;
        // startService returns null when the service cannot be found; in that case the static
        // state is rolled back and the receiver is removed.
        serviceExists = context.startService(new Intent("com.pelririx.ostspidermansongs.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class)) != null;

        new StringBuilder("Audio service exists: ").append(serviceExists);

        if (!serviceExists) {
            appContext = null;

            awaitingPausedItem = false;

            unregisterStateReceiver(context);
        }
    }

    // Resumes the item that was paused by startAudioService, if any
    protected static void resumeAudioService() {
        // Without a successful start no pause was requested, so only appContext is cleared.
        if (appContext != null && serviceExists) {
            unregisterStateReceiver(appContext);

            if (pausedItem != null) {
                Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUDIO_ITEM", pausedItem);

                appContext.startService(intent);

                pausedItem = null;
            } else {
                // No pause was reported, so there is nothing to resume; the wait flag is reset for
                // the next request.
                awaitingPausedItem = false;
            }
        }

        appContext = null;
    }

    static void registerStateReceiver(Context context) {
        // There is a single static receiver, so repeated calls while it is registered do not
        // register it twice.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that this context
            // does not hold; the error is printed and the reference is dropped anyway.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    case Paused:
                        if (awaitingPausedItem) {
                            // The item is kept only when a request is waiting, and other playback
                            // states are ignored.
                            pausedItem = (AudioItem) intent.getParcelableExtra("com.pelririx.ostspidermansongs.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;

                    default:
                        break;

                }
            }
        }
    }
}
