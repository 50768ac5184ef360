package com.tencent.connect.d;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.connect.common.c.Request;
import com.tencent.tauth.b;

/**
 * Stand-in for the QQ SDK's share to QQ (the SDK is not served): the bundle goes to the QQ app.
 */
public class a {
    private final String appId;
    private final String action;

    public a(String appId) {
        this(appId, Request.ACTION_SHARE_TO_QQ);
    }

    a(String appId, String action) {
        this.appId = appId;
        this.action = action;
    }

    public void a(Activity activity, Bundle params, b listener) {
        activity.startActivityForResult(Request.intent(action, appId).putExtras(params), Request.SHARE);
    }
}
