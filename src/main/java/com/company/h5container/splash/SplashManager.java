/*
 * Shows a non-cancelable splash dialog over an activity and later dismisses it. The dialog is kept
 * in a static field, so a hide call can find the dialog that an earlier show created. Both showing
 * and hiding run on the activity's UI thread. Hiding falls back to a weak reference to the last
 * activity the splash was shown on when it is given null.
 */
package com.company.h5container.splash;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;

import com.company.h5container.R;

import java.lang.ref.WeakReference;

public final class SplashManager{
    /**
     * Shared by show and hide: set on each show, and cleared by a hide that finds it showing.
     */
    static Dialog splashDialog;
    static public WeakReference<Activity> activityRef;

    private static void showSplash(final Activity activity) {
        if (activity == null) return;

        // A weak reference does not keep the activity from being garbage collected, so the hide
        // fallback can come back empty.
        activityRef = new WeakReference<>(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An activity that is already finishing gets no splash, and the static dialog
                // field is left as it was.
                if (!activity.isFinishing()) {

                    splashDialog = new Dialog(activity, R.style.SplashScreen_SplashTheme);
                    splashDialog.setContentView(R.layout.splash_activity);
                    splashDialog.setCancelable(false);


                    if (!splashDialog.isShowing()) {
                        splashDialog.show();
                    }
                }
            }
        });
    }

    public static void startSplash(Activity activity) {
        showSplash(activity);
    }

    public static void hideSplash(Activity activity) {
        // Fall back to the activity the splash was last shown on
        if (activity == null) {
            if (activityRef == null) return;
            activity = activityRef.get();
        }
        if (activity == null) return;

        final Activity finalActivity = activity;
        finalActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashDialog != null && splashDialog.isShowing()) {
                    boolean isDestroyed = false;

                    // Activity.isDestroyed exists only from API 17, so on older versions the
                    // activity is treated as not destroyed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        isDestroyed = finalActivity.isDestroyed();
                    }

                    if (!finalActivity.isFinishing() && !isDestroyed) {
                        splashDialog.dismiss();
                    }
                    // Cleared even when dismissal was skipped because the activity was finishing
                    // or destroyed, so a later hide does nothing.
                    splashDialog = null;
                }
            }
        });

    }
    private static void resumeSplash(Activity activity) {
        showSplash(activity);
    }
}
