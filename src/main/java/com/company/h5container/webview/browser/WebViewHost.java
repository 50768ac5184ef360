/*
 * Creates the single full-screen WebView for an Activity and connects it to native code.
 * createWebView builds a WebView with JavaScript, DOM storage, multiple windows and no caching,
 * and installs the bridges through BridgeManager. setupWebView stores that WebView, makes it the
 * Activity's content and adds a WebChromeClient that logs console output, opens popup windows in
 * new WebViewManager views and turns file-input requests into document-picker intents. A picker
 * callback is parked in a static field until the result comes back to MainActivity.currentActivity
 * under REQUEST_FILE_CHOOSER. callJs forwards native-to-page calls to BridgeGeneral.doJs.
 */
package com.company.h5container.webview.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.company.h5container.MainActivity;
import com.company.h5container.MainApplication;
import com.company.h5container.R;
import com.company.h5container.webview.WebViewManager;
import com.company.h5container.webview.bridge.BridgeGeneral;
import com.company.h5container.webview.bridge.BridgeManager;

public final class WebViewHost {
    /**
     * Request code for every file picker started here, so the Activity's onActivityResult can
     * recognise the reply.
     */
    public static final int REQUEST_FILE_CHOOSER = 1;
    /**
     * LOAD_NO_CACHE makes every load come from the network, never from the WebView cache.
     */
    public static final int CACHE_MODE = WebSettings.LOAD_NO_CACHE;
    /**
     * Static callbacks shared by all instances. A new picker request overwrites the one stored
     * before it, so only the latest request can receive a result.
     */
    public static ValueCallback<Uri>    uploadMessage;
    public static ValueCallback<Uri[]>  uploadMessageArray;
    public Activity  activity;
    /**
     * Null until setupWebView runs. callJs needs it set.
     */
    public WebView webView;                            // WebView 对象

    /**
     * The Activity is used for the background colour and setContentView, and it can be a different
     * object from MainActivity.currentActivity.
     */
    public WebViewHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * 创建WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final WebView createWebView(Activity activity) {
        // If building the WebView from the Activity throws Resources.NotFoundException, it is
        // built from the application context instead.
        WebView webView;
        try {
            webView = new WebView(activity);
        } catch (Resources.NotFoundException e) {
            // 用Activity创建失败时改用Application的Context
            Context context = MainApplication.instance.getApplicationContext();
            webView = new WebView(context);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(CACHE_MODE);                       // 设置网页缓存策略
        webSettings.setUseWideViewPort(true);                       // 适配手机屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);                     // 支持Javascript
        // Runs after JavaScript is enabled, and the bridges are registered against
        // MainActivity.currentActivity rather than the activity argument.
        BridgeManager.getInstance().injectBridges(webView, MainActivity.currentActivity);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 允许处理JS的window.open()方法（注意支持多窗口另当别论）
        webSettings.setLoadsImagesAutomatically(true);              // 自动加载图片, 默认true
        webSettings.setDefaultTextEncodingName("utf-8");

        // Third-party cookie control exists only from Lollipop on, so older versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // With multiple windows on, window.open from page script reaches onCreateWindow below
        // rather than loading in the same view.
        webSettings.setSupportMultipleWindows(true);                // 支持多窗口
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Background colour shown before page content has painted.
        webView.setBackgroundColor(this.activity.getResources().getColor(R.color.colorBg));
        return webView;
    }

    /**
     * 设置WebView
     */
    public void setupWebView() {
        // Must run before callJs, because it is what assigns the webView field.
        webView = createWebView(activity);
        // 请求处理
        WebViewClient webViewClient = new WebViewClient();
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(webViewClient);
        // Remote debugging is switched on for every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);
        // The WebView becomes the Activity's whole content view.
        activity.setContentView(webView);
        // 支持弹框显示
        webView.setWebChromeClient(new WebChromeClient() {
            // 选择图片文件
            @SuppressWarnings("unused")
            private void chooseImage(ValueCallback<Uri> uploadMsg) {
                WebViewHost.openFileChooser(uploadMsg);
            }

            // 选择图片文件
            @SuppressWarnings({"unused", "unchecked"})
            private void chooseImageUntyped(ValueCallback uploadMsg) {
                WebViewHost.openFileChooser(uploadMsg);
            }

            // 选择图片文件
            @SuppressWarnings("unused")
            private void pickImage(ValueCallback<Uri> uploadMsg) {
                WebViewHost.openFileChooser(uploadMsg);
            }

            // 选择文件
            @Override
            public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes(); //判断上传的是图片 视频 还是PDF文档
                // Each match stores the callback, which is answered later with the chosen Uri
                // array, then starts ACTION_OPEN_DOCUMENT for the matching MIME type.
                if(acceptTypes[0].equals("image/*")){
                    uploadMessageArray = filePathCallback;
                    Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");//设置文件类型
                    MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                }else if(acceptTypes[0].equals("video/mp4")){
                    uploadMessageArray = filePathCallback;
                    Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("video/*");//设置文件类型
                    MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                }else if(acceptTypes[0].equals("application/pdf")){
                    uploadMessageArray = filePathCallback;
                    Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("application/pdf");//设置文件类型
                    MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                }else{
                    // In this branch no picker starts and the callback is not stored.
                    Log.e("error", "acceptType is error");
                }
                // Returns true in every branch, so the WebView treats the request as handled by
                // this app.
                return true;
            }

            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true below means the WebView does not log the message itself.
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId() );
                return true;
            }

            @SuppressLint("CheckResult")
            @Override
            public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The transport in resultMsg is how the new window's WebView is handed back to the
                // engine.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // Each popup gets a new WebViewManager built for the same host Activity.
                transport.setWebView(new WebViewManager(activity).webView);
                // The message has to be sent after setWebView, or the popup has no view to load
                // into.
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    // 用来选择文件的回调
    private static void openFileChooser(ValueCallback<Uri> filePathCallback) {
        // Same parking scheme as uploadMessageArray, but for callbacks that take a single Uri.
        uploadMessage = filePathCallback;
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to images that can be opened
        // as a stream.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");  //设置文件类型
        // The system chooser lets the user pick which app supplies the image.
        MainActivity.currentActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_CHOOSER);
    }

    // 用来选择文件的回调
    private static void openImageDocument(ValueCallback<Uri[]> filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }

    // 用来选择视频的回调
    private static void openVideoDocument(ValueCallback<Uri[]> filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }

    // 用来选择PDF的回调
    private static void openPdfDocument(ValueCallback<Uri[]> filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }

    private void loadLocalFile(String url) {
        webView.loadUrl("file:///" + url);
    }

    public final void callJs(String method, Object... args) {
        // Arguments are quoted and escaped by doJs, so callers pass raw values.
        BridgeGeneral.doJs(webView, method, args);
    }

    private void goBack() {
        webView.goBack();
    }

    private String getCurrentUrl() {
        return webView.getUrl();
    }

    // 用来选择文件的回调
    private static void openImageDocumentUntyped(ValueCallback filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }

    // 用来选择视频的回调
    private static void openVideoDocumentUntyped(ValueCallback filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }

    // 用来选择PDF的回调
    private static void openPdfDocumentUntyped(ValueCallback filePathCallback) {
        uploadMessageArray = filePathCallback;
        Intent intent = new Intent(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");//设置文件类型
        MainActivity.currentActivity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
    }
}
