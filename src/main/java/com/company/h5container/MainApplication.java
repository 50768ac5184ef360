/*
 * Keeps the running Application in a static field from onCreate onward.
 */
package com.company.h5container;

import android.app.Application;

public class MainApplication extends Application {
    public static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
