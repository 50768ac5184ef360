package com.tencent.open.d;

import android.util.Log;

/**
 * Stand-in for the QQ SDK's log (the SDK is not served).
 */
public final class a {
    private a() {
    }

    public static void c(String tag, String message) {
        Log.i(tag, message);
    }
}
