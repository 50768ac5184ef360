/*
 * Holds one process-wide instance that a WebView page calls, exposed under NAME, to start an
 * IWXAPI authorization request. init must run before Login: it creates and registers the API
 * client and stores the listener. Each of these is set only while still null, so later init calls
 * with other values are ignored. Login sends the auth request and at once passes the redirect path
 * to the listener. notifyListener lets other code reach the same listener with its own bundle.
 */
package com.company.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.company.general.BundleHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BridgeWeChatLogin {

    @Keep
    public final static String NAME= "WeChatLoginBridge";

    public IWXAPI api;
    private Activity activity;
    public BundleHandler listener;

    private static BridgeWeChatLogin instance;
    private BridgeWeChatLogin() { }

    @Keep
    synchronized public static BridgeWeChatLogin getInstance() {
        if (instance == null){
            synchronized (BridgeWeChatLogin.class){
                if (instance == null){
                    instance = new BridgeWeChatLogin();
                }
            }
        }
        return instance;
    }

    @Keep
    public void init(Activity a, BundleHandler l, String appID){
        if (null == activity){
            activity = a;
            api = WXAPIFactory.createWXAPI(activity, appID, false);
            api.registerApp(appID);
        }
        if(null == listener){
            listener = l;
        }
    }

    @Keep
    @JavascriptInterface
    public void Login(boolean isBind, String redirectPath) {
        if (!isWeChatInstalled()) {
            Toast.makeText(activity, R.string.wechat_installer_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_c2sdk_wx_login";
        api.sendReq(req);

        Bundle data = new Bundle();
        data.putString("redirectPath", redirectPath);
        if(isBind){
            data.putBoolean("isBind", true);
        }
        listener.handleBundle(data);
    }

    private boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    public IWXAPI getApi() {
        return api;
    }

    public void notifyListener(Bundle data){
        listener.handleBundle(data);
    }


}
