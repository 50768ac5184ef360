/*
 * Hosts a WebView in an Activity and routes the links it navigates to. Links containing ".pdf" go
 * to a PDF activity; every other link opens in a popup WebView added over the activity content.
 * The popup is held in a static field and loads a bundled asset page with the link URL-encoded as
 * a query parameter. Its own navigation is blocked. Its chrome client shows HTML5 full-screen
 * video in a FrameLayout created on demand, switching the activity to landscape and back to
 * portrait. removeSharedWebView detaches the popup when the page closes the window or a caller
 * asks.
 */
package com.company.h5container.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.company.h5container.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class WebViewManager {
    private static final int TYPE_PDF = 1;
    private static final int TYPE_WINDOW = 2;

    // 新窗口打开链接时使用的 WebView
    static WebView sharedWebView;
    Activity activity;
    /**
     * Non-null while full-screen video is showing; onShowCustomView checks it to refuse a second
     * custom view.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Once created it is kept, hidden when idle, on top of the activity content and reused for
     * later videos.
     */
    FrameLayout fullscreenContainer;
    public WebView webView;

    // 主 WebView 的链接拦截：pdf 交给 PDF 页面，其他在新窗口中打开
    final class LinkInterceptClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Substring match, so ".pdf" anywhere in the URL, including a query string, sends it
            // to the PDF activity.
            if (url.contains(".pdf")) {
                WebViewManager.this.openUrl(WebViewManager.TYPE_PDF, url);
            } else {
                if (url.contains(".mp4") || url.contains(".avi"))
                    WebViewManager.this.createFullscreenContainer();
                // Video links create the fullscreen container first, because onShowCustomView adds
                // the player to it. For other links onShowCustomView creates it when first needed.
                WebViewManager.this.openUrl(WebViewManager.TYPE_WINDOW, url);
            }
            // Returning true keeps the main WebView on its current page instead of loading the
            // link itself.
            return true;
        }
    }

    final class PopupChromeClient extends WebChromeClient {
        @Override
        public final void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            Log.e("onCloseWindow", "关闭newWebView窗口");
            WebViewManager.removeSharedWebView();
        }

        @Override
        public final void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (customView != null) {
                // A custom view offered while one is already showing is dismissed at once through
                // its own callback.
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customView.setVisibility(View.VISIBLE);
            customViewCallback = callback;
            createFullscreenContainer();
            fullscreenContainer.addView(customView);
            fullscreenContainer.setVisibility(View.VISIBLE);
            // Needed for video links: the popup WebView is added after the container and would
            // otherwise cover it.
            fullscreenContainer.bringToFront();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public final void onHideCustomView() {
            super.onHideCustomView();
            if (customView == null)
                return;
            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // A failure in the page's hide callback is only logged, so the orientation is still
            // restored below.
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception e) {
                Log.e("NavigateWebView", e.toString());
            }
            // Always returns to portrait, whatever the orientation was before the video.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Blocks navigation inside the popup: every URL is reported as handled, so the popup stays on
     * the asset page it loaded.
     */
    final class PopupViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 拦截所有跳转
            return true;
        }
    }

    public WebViewManager(Activity activity) {
        this.activity = activity;
        this.webView = new WebView(this.activity);
        this.webView.setWebViewClient(new LinkInterceptClient());
    }

    private WebView getWebView() {
        return this.webView;
    }

    private void bindViewClient() {
        this.webView.setWebViewClient(new LinkInterceptClient());
    }

    private void bindClients() {
        sharedWebView.setWebChromeClient(new PopupChromeClient());
        sharedWebView.setWebViewClient(new PopupViewClient());
    }

    /**
     * Idempotent: the container is created and added full-size only on the first call, starting
     * hidden.
     */
    private void createFullscreenContainer() {
        if (this.fullscreenContainer == null) {
            this.fullscreenContainer = new FrameLayout(this.activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.fullscreenContainer.setLayoutParams(params);
            this.fullscreenContainer.setVisibility(View.GONE);
            this.activity.addContentView(this.fullscreenContainer, params);
        }
    }

    private void openUrl(int type, String url) {
        LinearLayout.LayoutParams webParams;
        switch (type) {
            case TYPE_PDF:
                try {
                    // Resolved by name at run time, so if the class is absent the link is ignored
                    // after logging the ClassNotFoundException.
                    Intent intent = new Intent(this.activity, Class.forName("com.company.pdf.PDFViewActivity"));
                    // The PDF activity receives both the source URL and a target folder under the
                    // app's external files directory.
                    String targetPath = this.activity.getExternalFilesDir(null).getAbsolutePath() + AppConfig.PDF_DIR;
                    intent.putExtra("pdfUrl", url);
                    intent.putExtra("pdfTargetPath", targetPath);
                    this.activity.startActivity(intent);
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
            case TYPE_WINDOW:
                webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                sharedWebView = new WebView(this.activity);
                WebSettings settings = sharedWebView.getSettings();
                // JavaScript, DOM storage and window opening are enabled for the asset pages,
                // while pages loaded from file URLs may not read other file or universal origins.
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setDomStorageEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setDefaultTextEncodingName("utf-8");
                settings.setSupportMultipleWindows(true);
                sharedWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Added full-size on top of the existing content; bindClients must follow the
                // assignment above because it configures the static field.
                this.activity.addContentView(sharedWebView, webParams);
                bindClients();
                try {
                    // Encoded so the link survives as one query value, e.g. "a.mp4?x=1&y=2"
                    // becomes "a.mp4%3Fx%3D1%26y%3D2".
                    String encodeUrl = URLEncoder.encode(url, "UTF-8");
                    // Uses the same substring test as LinkInterceptClient, so video links get the
                    // video page and all others get window_open.html.
                    if (url.contains(".mp4") || url.contains(".avi")) {
                        sharedWebView.loadUrl("file:///android_asset/video.html?url=" + encodeUrl);
                        return;
                    } else {
                        sharedWebView.loadUrl("file:///android_asset/window_open.html?url=" + encodeUrl);
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("encode", e.toString());
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Static, so one popup is shared across all managers. Returns false if no popup is open. The
     * field is cleared once the view is detached.
     */
    public static boolean removeSharedWebView() {
        if (sharedWebView == null) {
            return false;
        }
        // Precondition: the popup is still attached, as openUrl leaves it, because its parent is
        // cast to ViewGroup to detach it.
        sharedWebView.setVisibility(View.GONE);
        ((ViewGroup) sharedWebView.getParent()).removeView(sharedWebView);
        sharedWebView = null;
        return true;
    }
}
