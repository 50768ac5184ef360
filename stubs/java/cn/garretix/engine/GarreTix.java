package cn.garretix.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the AR engine's entry class (the engine is not rebuilt). Loading it loads the
 * engine's native side, stubs/jni/garretix.c; initialize keeps the activity.
 */
public final class GarreTix {
    static {
        System.loadLibrary("garretix");
    }

    private static WeakReference<Activity> initializeActivity = new WeakReference<>(null);

    private GarreTix() {
    }

    public static boolean initialize(Activity activity) {
        initializeActivity = new WeakReference<>(activity);
        return true;
    }

    public static WeakReference<Activity> getInitializeActivity() {
        return initializeActivity;
    }
}
