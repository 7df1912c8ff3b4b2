/*
 * Base for interstitial ad helpers that holds a caller's Runnable until the point in the ad
 * lifecycle reported by getState. It runs the Runnable before show, after show, or on pause or
 * resume, and calls AdManager.update after each step. Subclasses supply the state and the display
 * logic. Separately, a shared static receiver listens for audio STATE_CHANGED broadcasts and, when
 * awaitingItem is set, captures the current item on the next Paused state.
 */
package com.mivorio.dev689882.app737204;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    protected abstract boolean canShow();

    boolean enabled = true;

    protected abstract int getState();

    protected abstract boolean isLoaded(Activity activity);

    /**
     * Runs the action at most once: before onShow when the state is BEFORE_SHOW, otherwise after
     * onShow if nothing was shown or the state is AFTER_SHOW. ON_PAUSE and ON_RESUME states leave
     * it for the lifecycle hooks. Returns whether onShow displayed the ad.
     */
    public final boolean show(Activity activity, Runnable action) {
        // An earlier action that has not run is replaced and will not run.
        pendingAction = action;
        if (getState() == ControllerState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.update();
        }
        boolean shown = onShow(activity);
        if (!shown || getState() == ControllerState.AFTER_SHOW) {
            runPendingAction();
            AdManager.update();
        }
        return shown;
    }

    protected abstract boolean onShow(Activity activity);

    protected abstract void onClose();

    static void registerAudioReceiver(Context context) {
        // The static field makes registration happen once; later calls do nothing until
        // unregisterAudioReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver the context does not hold throws IllegalArgumentException,
            // which is only logged; the field is cleared either way.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;

    protected void onReset() {
    }

    protected final void onPause() {
        // Pause runs the action for both ON_PAUSE and ON_RESUME states, so a resume-bound action
        // still runs if pause comes first.
        if (getState() == ControllerState.ON_PAUSE ||
                getState() == ControllerState.ON_RESUME) {
            runPendingAction();
        }
        AdManager.update();
    }

    protected final void onResume() {
        if (getState() == ControllerState.ON_RESUME) {
            runPendingAction();
        }
        AdManager.update();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so the same action never runs twice.
            pendingAction = null;
        }
    }

    private Runnable pendingAction;
    static Context appContext;
    static boolean awaitingItem;
    static AudioItem currentItem;
    static boolean shown;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    "com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        // Only a Paused state while awaitingItem is set stores the broadcast's
                        // current item. The flag is then cleared, so later pauses leave the item
                        // unchanged.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev689882.app737204.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
