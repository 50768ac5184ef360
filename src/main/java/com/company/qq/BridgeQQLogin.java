/*
 * Provides QQ login to web pages through a single shared instance that is exposed to JavaScript
 * under NAME. init must run before Login, because it supplies the activity, the callback and the
 * app id. Login checks that the QQ package is installed, may start the SDK login with
 * authListener, and at once hands a bundle with redirectPath and an optional isBind flag to
 * loginCallback. The static onActivityResult forwards activity results to the SDK with a fresh
 * QqAuthListener, whose success handler sends the access token and open id to this singleton's
 * loginCallback.
 */
package com.company.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.company.general.BundleHandler;
import com.tencent.tauth.b;
import com.tencent.tauth.c;

import java.util.List;

public class BridgeQQLogin {

    @Keep
    public static final String NAME = "QQLoginBridge";

    public static BridgeQQLogin instance;
    private Activity activity;
    private c tencent;
    /**
     * Passed to the SDK login call in Login; as a QqAuthListener, its success also reports to this
     * singleton's loginCallback.
     */
    public b authListener = new QqAuthListener();
    /**
     * Package-private so QqAuthListener can reach it through getInstance.
     */
    BundleHandler loginCallback;

    private BridgeQQLogin() {
    }

    /**
     * Static so it can be called without holding the singleton; the result goes to the SDK with a
     * new QqAuthListener.
     */
    @Keep
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        QqAuthListener authListener = new QqAuthListener();
        com.tencent.open.d.a.c("openSDK_LOG.Tencent", "onActivityResultData() reqcode = " + requestCode
                + ", resultcode = " + resultCode + ", data = null ? " + (data == null)
                + ", listener = null ? false");
        com.tencent.connect.common.c.a().a(requestCode, resultCode, data, authListener);
    }

    @Keep
    public synchronized static BridgeQQLogin getInstance() {
        if (instance == null) {
            synchronized (BridgeQQLogin.class) {
                if (instance == null) {
                    instance = new BridgeQQLogin();
                }
            }
        }
        return instance;
    }

    @Keep
    public void init(Activity activity, BundleHandler loginCallback, String appId) {
        // Only the first call's activity and app id take effect, and the callback is kept from the
        // first call that finds none set.
        if (this.activity == null) {
            this.activity = activity;
            tencent = c.a(appId, this.activity.getApplicationContext());
        }

        if (this.loginCallback == null) {
            this.loginCallback = loginCallback;
        }
    }

    @JavascriptInterface
    @Keep
    public void Login(boolean isBind, String redirectPath) {
        if (!isQqInstalled()) {
            Toast.makeText(activity, R.string.qq_installer_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        // The SDK login starts only when tencent.a() is false, but the redirect bundle below is
        // sent in either case.
        if (!tencent.a()) {
            com.tencent.open.d.a.c("openSDK_LOG.Tencent", "login() with activity, scope is all");
            tencent.b_3.a(activity, "all", authListener);
        }
        Bundle loginBundle = new Bundle();
        loginBundle.putString("redirectPath", redirectPath);
        if (isBind) {
            loginBundle.putBoolean("isBind", true);
        }
        sendToBridge(loginBundle);
    }

    /**
     * Needs an exact match on the QQ package name; returns false when the list is null or nothing
     * matches.
     */
    private boolean isQqInstalled() {
        List<PackageInfo> pinfo = activity.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }

        return false;
    }


    private void sendToBridge(Bundle bundle) {
        loginCallback.handleBundle(bundle);
    }

}
