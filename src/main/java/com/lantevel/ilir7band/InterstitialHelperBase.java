package com.lantevel.ilir7band;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    static AudioItem currentItem;

    static boolean awaitingItem, active;
    static Context context;
    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;

    /**
     * @return promotional content's present state
     */
    protected abstract int getState();

    /**
     * load a new promotional content
     */
    protected abstract void load();

    /**
     * @return true if promotional content is available
     */
    protected abstract boolean isAvailable();

    /**
     * @param activity active activity.
     *
     * @return true if promotional content is available and it has been shown successfully.
     */
    protected abstract boolean tryShow(Activity activity);

    /**
     * hook for subclasses, does nothing by default.
     */
    protected void onDismissed() {}

    /**
     * @param activity active activity to request logic.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * called when the app is paused while promotional content may be open.
     *
     * If it is relevant than call pending {@link Runnable}s if any.
     */
    protected final void onPaused() {
        // Leaving the app while content is loading or on screen releases the waiting caller here
        // rather than holding it.
        if (getState() == AdState.LOADING || getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    /**
     * called after navigating back to parent activity.
     *
     * If it is relevant than call pending {@link Runnable}s if any.
     */
    protected final void onResumed() {
        // Only a return from shown content counts; the caller is released once the user comes
        // back.
        if (getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    /**
     * show promotional content and call the pending action
     *
     * @param activity active activity to request logic.
     * @param afternoon the pending Runnable operation
     *
     * @return true if promotional content has been shown successfully.
     */
    public final boolean showWithCallback(Activity activity, Runnable afternoon) {
        // Replaces any earlier action without running it.
        pendingAction = afternoon;
        // Nothing to show, so the caller continues at once; the field is then null, so the runs
        // below do nothing.
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.refresh();
        }

        boolean res = tryShow(activity);
        // A failed show, or a state still READY, means nothing opened, so no pause or resume will
        // follow to run the action.
        if (!res || getState() == AdState.READY) {
            runPendingAction();
            AdManager.refresh();
        }
        return res;
    }

    /**
     * Cleared only after run() returns, so each action runs at most once; if it throws, it stays
     * set.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * The static field keeps this to one registration per process.
     */
    static void registerStateReceiver(Context context) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    static void unregisterStateReceiver(Context context) {
        // The throw happens when the receiver isn't registered with this context; the field is
        // still cleared so a later register works.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateString;
            if (intent != null && "com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                // The extra must hold an exact PlaybackState name; null or an unknown name throws
                // here.
                AudioService.PlaybackState cur = AudioService.PlaybackState.valueOf(stateString);
                switch (cur) {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set stores the item.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.lantevel.ilir7band.extra.CURRENT_ITEM");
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
