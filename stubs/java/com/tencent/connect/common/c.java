package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tauth.b;
import com.tencent.tauth.d;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's result dispatcher (the SDK is not served). The QQ app answers a login
 * with RESULT_OK and the JSON object in the extra "key_response"; a(...) turns that into the
 * listener's call.
 */
public final class c {
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    public void a(int requestCode, int resultCode, Intent data, b listener) {
        if (requestCode != Request.LOGIN) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.a();
            return;
        }
        String response = data.getStringExtra(Request.KEY_RESPONSE);
        try {
            listener.a(new JSONObject(response == null ? "" : response));
        } catch (JSONException e) {
            listener.a(new d(-4, e.getMessage()));
        }
    }

    /** The stand-in's requests to the QQ app. */
    public static final class Request {
        public static final String QQ_PACKAGE = "com.tencent.mobileqq";
        public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
        public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
        public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
        public static final String KEY_RESPONSE = "key_response";
        public static final int LOGIN = 11101;
        public static final int SHARE = 10103;

        private Request() {
        }

        public static Intent intent(String action, String appId) {
            return new Intent(action).setPackage(QQ_PACKAGE).putExtra("appid", appId);
        }
    }
}
