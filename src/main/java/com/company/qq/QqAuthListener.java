/*
 * Implements the com.tencent.tauth b listener. a(Object) expects a JSONObject with ret,
 * access_token and openid, stores them in fields, and sends the token and open id in a Bundle to
 * the BridgeQQLogin singleton's loginCallback. The other two callbacks do nothing.
 */
package com.company.qq;

import android.os.Bundle;

import com.tencent.tauth.b;
import com.tencent.tauth.d;

import org.json.JSONException;
import org.json.JSONObject;

public final class QqAuthListener implements b {

    @Override
    public void a(Object o) {
        try {
            // A missing key or a wrong type throws JSONException, which is caught below, so no
            // bundle is sent.
            ret = ((JSONObject) o).getInt("ret");
            accessToken = ((JSONObject) o).getString("access_token");
            openId = ((JSONObject) o).getString("openid");

            Bundle bundle = new Bundle();
            bundle.putString("accessToken", accessToken);
            bundle.putString("openId", openId);

            // loginCallback must already have been set by BridgeQQLogin.init.
            BridgeQQLogin.getInstance().loginCallback.handleBundle(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(d error) {

    }

    @Override
    public void a() {

    }

    int ret;
    String accessToken;
    String openId;
}
