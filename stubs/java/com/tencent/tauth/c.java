package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.common.c.Request;

/**
 * Stand-in for the QQ SDK's entry point (the SDK is not served and QQ sign-in is not rebuilt).
 * c.a(appId, context) makes it; b_3 starts a login in the QQ app (package com.tencent.mobileqq),
 * whose answer comes back through com.tencent.connect.common.c.
 */
public class c {
    public final Auth b_3;

    private c(String appId) {
        b_3 = new Auth(appId);
    }

    public static c a(String appId, Context context) {
        return new c(appId);
    }

    /**
     * Whether a login session is valid. The stand-in keeps no session, so every login goes to QQ.
     */
    public boolean a() {
        return false;
    }

    public static final class Auth {
        /** The app id, handed to the share classes. */
        public final String b;

        Auth(String appId) {
            b = appId;
        }

        public void a(Activity activity, String scope, b listener) {
            Intent intent = Request.intent(Request.ACTION_LOGIN, b).putExtra("scope", scope);
            activity.startActivityForResult(intent, Request.LOGIN);
        }
    }
}
