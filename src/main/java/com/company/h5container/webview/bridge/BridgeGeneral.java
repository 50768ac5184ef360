/*
 * Lets page JavaScript reach native code and lets native code call back into the page. getInstance
 * lazily creates the one shared instance, and the @JavascriptInterface methods are what the page
 * can call: they change the language, open the QR scanner, start SDLActivity or end the process.
 * The static doJs goes the other way and builds a "javascript:" call string for a WebView to run.
 * Starting activities and looking up packages depend on MainApplication.instance and
 * MainActivity.currentActivity already being set.
 */
package com.company.h5container.webview.bridge;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.company.general.LanguageManager;
import com.company.h5container.MainActivity;
import com.company.h5container.MainApplication;
import com.company.qrcode.QRCodeUtil;

import org.libsdl.app.SDLActivity;

public class BridgeGeneral {
    @Keep
    public static final String NAME = "GeneralBridge";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BridgeGeneral instance;

    private BridgeGeneral(){}

    /**
     * The null check is repeated inside the class lock, so concurrent first callers still create
     * only one instance.
     */
    @Keep
    public static synchronized BridgeGeneral getInstance() {
        if (instance == null) {
            synchronized (BridgeGeneral.class) {
                if(instance == null){
                    instance = new BridgeGeneral();
                }
            }
        }
        return instance;
    }

    @Keep
    public static void doJs(WebView webView, String method, Object... args) {
        // Builds a call such as doJs(w, "f", "a", null), which produces javascript:f('a',null).
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(method);
        sb.append("(");
        for (int i = 0; i < args.length; i++) {
            // Each non-null argument is turned into a string and quoted, so numbers arrive in
            // JavaScript as strings too. Backslash is escaped first so the escapes added
            // afterwards are not doubled; it's becomes 'it\'s'.
            if (args[i] != null) {
                // 转义后用单引号包起来
                String value = args[i].toString()
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                sb.append("'").append(value).append("'");
            } else {
                // A null argument is written out as the bare literal null.
                sb.append(args[i]);                                         //不用单引号包起来
            }
            if (i < args.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        String sDo = sb.toString();
        // Below KitKat there is no evaluateJavascript, so the script runs as a javascript: URL.
        // Otherwise it is evaluated directly and its result is discarded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {//4.4
            webView.loadUrl(sDo);
        } else {
            webView.evaluateJavascript(sDo, null);
        }
    }

    //region	大厅方法

    @JavascriptInterface
    @Keep
    public void changeLanguage(String language) {
        // JavascriptInterface calls arrive on a WebView background thread, not the UI thread.
        LanguageManager.getInstance().setLanguage(language);
    }

    private static boolean isAppInstalled(String packageName) {
        // An empty name short-circuits to false without asking the package manager.
        if (packageName.equals("")) return false;
        ApplicationInfo applicationInfo;
        try {
            // getApplicationInfo throws when the package is not installed, so the catch turns that
            // into null, meaning not installed.
            applicationInfo = MainActivity.currentActivity.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            applicationInfo = null;
        }
        return applicationInfo != null;
    }

    @JavascriptInterface
    @Keep
    public void wxRunAppGame(String appid, String appurl, String miniconfig, String userdata) {
        Intent intent = null;
        // If the external package is present, the game launches in its SDLActivity. Otherwise the
        // bundled SDLActivity is used.
        if(isAppInstalled("net.example.vr")) {
            intent = new Intent();
            intent.setClassName("net.example.vr", "org.libsdl.app.SDLActivity");
        }else{
            intent = new Intent(MainApplication.instance.getApplicationContext(), SDLActivity.class);
        }

        // Only appurl, appid and userdata are passed to the game activity as extras.
        intent.putExtra("appurl", appurl);
        intent.putExtra("appid", appid);
        intent.putExtra("userdata", userdata);
        // NEW_TASK is needed because the start goes through the application context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.instance.getApplicationContext().startActivity(intent);
    }

    @JavascriptInterface
    @Keep
    public void openQRCode(){
        // Needs MainActivity.currentActivity to be set when the page calls this.
        QRCodeUtil.open(MainActivity.currentActivity);
    }

    @JavascriptInterface
    @Keep
    public void wxWakeApp(){
        // Brings up the bundled SDLActivity with no extras.
        Intent intent = new Intent(MainApplication.instance.getApplicationContext(), SDLActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.instance.getApplicationContext().startActivity(intent);
    }

    @JavascriptInterface
    @Keep
    public void exitApp() {
        // Ends the whole process at once, with no activity lifecycle callbacks.
        System.exit(0);
    }

    //endregion
}
