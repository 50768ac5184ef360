/*
 * Hosts the web front end and drives startup: it drops a duplicate launcher instance, shows a
 * splash, sets up the WebView, restores the saved language and runs an update check. The check's
 * listener either shows an update dialog or starts a worker-thread download of the H5 bundle.
 * Progress, completion and failure return as Messages to handler on the main thread, which updates
 * the progress dialog and finally loads the downloaded index.html. Results from other activities,
 * share and login callbacks and new intents become JavaScript calls through callJs.
 */
package com.company.h5container;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.company.general.ConfirmDialog;
import com.company.general.DownloadProgressDialog;
import com.company.general.LanguageManager;
import com.company.h5container.splash.SplashManager;
import com.company.h5container.update.UpdateDialog;
import com.company.h5container.update.h5.CallNativeDownloadH5Files;
import com.company.h5container.update.version.UpdateChecker;
import com.company.h5container.webview.WebViewManager;
import com.company.h5container.webview.browser.WebViewHost;
import com.company.h5container.webview.bridge.BridgeManager;
import com.company.qrcode.QRCodeUtil;
import com.company.zxinglibrary.android.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by the dialogs and listeners here instead of this.
     */
    public static Activity currentActivity;
    private UpdateChecker updater;
    private DownloadProgressDialog progressDialog;
    private WebViewHost webViewHost;
    /**
     * Back presses counted on the exit screens: 0 means none recently, 1 means the next press
     * exits; a timer resets it.
     */
    private short backPressCount = 0;
    /**
     * Holds the last file-chooser result delivered to the WebView.
     */
    private Uri[] fileUris;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Message codes come from startDownload: 0 for progress, 4 for completed, 5 for
            // failed.
            switch (msg.what) {
                case 0: {
                    Map<String, Long> data = (Map<String, Long>) msg.obj;
                    Long currentLength = data.get("bytesCurrent");
                    Long totalLength = data.get("bytesTotal");
                    // The percentage is current * 100 / total in long arithmetic, e.g. 512 of 2048
                    // bytes gives 25; bytesTotal must be non-zero, or the division throws
                    // ArithmeticException.
                    Log.e("mHandler", "bytesCurrent: " + currentLength + ", bytesTotal: " + totalLength + ", %: " + (int) (currentLength * 100 / totalLength));
                    progressDialog.setProgress((int) (currentLength * 100 / totalLength));
                    break;
                }
                case 4: {
                    Log.e("mHandler", "success");
                    Bundle data = msg.getData();
                    String targetPath = data.getString("downloadTargetPath");
                    String startUrl = targetPath + "/index.html?" + "lang=" + LanguageManager.getLanguage();
                    webViewHost.webView.loadUrl("file:///" + startUrl);
                    // progressDialog is the one created by the startDownload call whose worker
                    // posted this message.
                    progressDialog.dialog.dismiss();
                    break;
                }
                case 5: {
                    progressDialog.dialog.dismiss();
                    ConfirmDialog commonDialog = new ConfirmDialog(currentActivity);
                    ConfirmDialog.DialogOptions options = commonDialog.new DialogOptions();
                    options.title = "title";
                    options.message = "更新失败M\nessage Message Message Message Message Message Message Mes\nsage Message Message Message Message Message Message Message MessageMessage Message Message Message Message Message Message Message Message Message Message Message Message Message Message Message";
                    options.okText = "点击重试";
                    options.okListener = new ConfirmDialog.ClickCallback() {
                        @Override
                        public final void onConfirm() {
                            Log.e("CommonDialog", "点击重试");
                            startDownload();
                        }
                    };
                    // Not cancelable, so the only way out is to retry, which calls startDownload
                    // again and opens a new progress dialog.
                    options.cancelable = false;
                    commonDialog.show(options);
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去重重复启动
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // Must be set before the update listeners and startDownload run, because they read it.
        currentActivity = this;
        setContentView(R.layout.activity_main);
        SplashManager.activityRef = new WeakReference<>(this);
        SplashManager.startSplash(this);
        webViewHost = new WebViewHost(this);
        webViewHost.setupWebView();
        LanguageManager languageManager = LanguageManager.getInstance();
        languageManager.activity = this;
        // Restores the language saved in the 'SP' preferences, defaulting to 'zh-hans' when none
        // was stored.
        languageManager.setLanguage(languageManager.activity.getSharedPreferences("SP", MODE_PRIVATE).getString("language", "zh-hans"));
        updater = new UpdateChecker(currentActivity, new UpdateChecker.UpdateListener() {
            @Override
            public final void onUpdateFound(String version, Long size, String description, String downloadUrl, String apkName, int updateType) {
                UpdateDialog updateDialog = new UpdateDialog(currentActivity);
                // Declining the update still goes on to download the H5 bundle.
                UpdateDialog.UpdateCallback callback = new UpdateDialog.UpdateCallback() {
                    @Override
                    public final void cancel() {
                        startDownload();
                    }
                };
                updateDialog.version = version;
                updateDialog.size = size;
                updateDialog.description = description;
                updateDialog.downloadUrl = downloadUrl;
                updateDialog.apkName = apkName;
                updateDialog.updateType = updateType;
                updateDialog.callback = callback;
                updateDialog.showUpdateDialog(updateDialog.version, updateDialog.size, updateDialog.description, updateDialog.downloadUrl, updateDialog.apkName, updateDialog.updateType, false);
            }

            @Override
            public final void onUpToDate() {
                startDownload();
            }

            @Override
            public final void onChecked() {
                // Hides the splash on this activity, or on the one held by SplashManager's weak
                // reference when currentActivity is null; nothing happens when both are gone.
                Activity activity = currentActivity;
                if (activity == null) {
                    if (SplashManager.activityRef == null) {
                        return;
                    }
                    activity = SplashManager.activityRef.get();
                }
                if (activity != null) {
                    SplashManager.hideSplash(activity);
                }
            }

            @Override
            public final void onFailed() {
                ConfirmDialog commonDialog = new ConfirmDialog(currentActivity);
                ConfirmDialog.DialogOptions options = commonDialog.new DialogOptions();
                options.message = "更新失败";
                options.okText = "点击重试";
                options.okListener = new ConfirmDialog.ClickCallback() {
                    @Override
                    public final void onConfirm() {
                        Log.e("CommonDialog", "点击重试");
                        // Retrying re-runs the version check with the same listener.
                        updater.startCheck();
                    }
                };
                options.cancelable = false;
                commonDialog.show(options);
            }
        });
        updater.startCheck();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the new extras.
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("code");
            if (action == null) {
                return;
            }
            // Only the 'share' code is handled; it forwards appid and userdata to the page with a
            // trailing true.
            if (action.equals("share")) {
                callJs("showBriveVelShareApp", bundle.getString("appid"), bundle.getString("userdata"), true);
            }
        }
    }

    private void startDownload() {
        // Created on the calling thread before the worker starts, so the handler can update and
        // dismiss it later.
        progressDialog = new DownloadProgressDialog(currentActivity);
        final String targetPath = getExternalFilesDir(null).getAbsolutePath() + AppConfig.H5_DIR;
        // The download runs off the main thread; its listener only posts Messages, so all UI work
        // stays in handler.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                CallNativeDownloadH5Files task = new CallNativeDownloadH5Files(new CallNativeDownloadH5Files.DownloadListener() {
                    @Override
                    public final void onCompleted() {
                        Message message = new Message();
                        message.what = 4;
                        Bundle data = new Bundle();
                        data.putString("downloadTargetPath", targetPath);
                        message.setData(data);
                        handler.sendMessage(message);
                    }

                    @Override
                    public final void onFailed() {
                        Message message = new Message();
                        message.what = 5;
                        handler.sendMessage(message);
                    }

                    @Override
                    public final void onProgress(long currentLength, long totalLength) {
                        Message message = new Message();
                        Map<String, Long> data = new HashMap<>();
                        data.put("bytesCurrent", currentLength);
                        data.put("bytesTotal", totalLength);
                        message.what = 0;
                        message.obj = data;
                        handler.sendMessage(message);
                    }
                });
                // Passes the remote configuration URL and the absolute target directory to the
                // native download routine.
                task.downloadFromJNI(AppConfig.H5_CONFIG_URL, targetPath);
            }
        }).start();
    }

    private void callJs(String functionName, Object... args) {
        webViewHost.callJs(functionName, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 分享成功后返回更新前端页面
        if (BridgeManager.QqShareCallback.isReceived()) {
            callJs("shareSuccess", BridgeManager.QqShareCallback.getData());
            BridgeManager.QqShareCallback.resetReceived();
        }
        if (BridgeManager.WeChatShareCallback.isReceived()) {
            callJs("shareSuccess", BridgeManager.WeChatShareCallback.getData());
            BridgeManager.WeChatShareCallback.resetReceived();
        }
        // 微信登录成功后返回更新前端页面
        if (BridgeManager.WeChatLoginCallback.isLoggedIn()) {
            // In bind mode the page is called only when a code exists, and the bound flag is
            // cleared either way; otherwise WeChatLogin is called even with a null code.
            if (BridgeManager.WeChatLoginCallback.isBound()) {
                if (BridgeManager.WeChatLoginCallback.getCode() != null) {
                    callJs("WeChatBind", BridgeManager.WeChatLoginCallback.getCode(), BridgeManager.WeChatLoginCallback.getRedirectPath());
                }
                BridgeManager.WeChatLoginCallback.resetBound();
            } else {
                callJs("WeChatLogin", BridgeManager.WeChatLoginCallback.getCode(), BridgeManager.WeChatLoginCallback.getRedirectPath());
            }
            BridgeManager.WeChatLoginCallback.resetLoggedIn();
        }
        // QQ登录成功后返回更新前端页面
        if (BridgeManager.QqLoginCallback.isLoggedIn()) {
            // Same scheme as WeChat, keyed on the access token and also passing the open id.
            if (BridgeManager.QqLoginCallback.isBound()) {
                if (BridgeManager.QqLoginCallback.getAccessToken() != null) {
                    callJs("QQBind", BridgeManager.QqLoginCallback.getAccessToken(), BridgeManager.QqLoginCallback.getOpenId(), BridgeManager.QqLoginCallback.getRedirectPath());
                }
                BridgeManager.QqLoginCallback.resetBound();
            } else {
                callJs("QQLogin", BridgeManager.QqLoginCallback.getAccessToken(), BridgeManager.QqLoginCallback.getOpenId(), BridgeManager.QqLoginCallback.getRedirectPath());
            }
            BridgeManager.QqLoginCallback.resetLoggedIn();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WebViewHost.REQUEST_FILE_CHOOSER) {
            // With no pending WebView upload callback there is nothing to answer; returning here
            // also skips the bridge and QR handling below.
            if (WebViewHost.uploadMessage == null && WebViewHost.uploadMessageArray == null) {
                return;
            }
            // Null on cancel or missing data, which still answers the single-file callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // 5.0以上
            if (WebViewHost.uploadMessageArray != null) {
                handleFileResult(requestCode, resultCode, data);
            } else if (WebViewHost.uploadMessage != null) {
                WebViewHost.uploadMessage.onReceiveValue(result);
                WebViewHost.uploadMessage = null;
            }
        }
        // Runs for every request code, after any file-chooser answer.
        BridgeManager.handleActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode == QRCodeUtil.QRCODE_REQUEST_CODE && data != null) {
            String content = data.getStringExtra(CaptureActivity.CODED_CONTENT);
            Log.i("扫描结果为:", content);
            callJs("qrScanCallback", content);
        }
    }

    @TargetApi(21)
    private void handleFileResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != WebViewHost.REQUEST_FILE_CHOOSER || WebViewHost.uploadMessageArray == null) {
            return;
        }
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null, which still completes the pending
        // chooser request.
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multi-select result arrives as ClipData and takes precedence over the single
                // data string, e.g. three picked files give a three-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        fileUris = results;
        WebViewHost.uploadMessageArray.onReceiveValue(fileUris);
        // Cleared so that a later chooser request can install a new callback and this one is never
        // answered twice.
        WebViewHost.uploadMessageArray = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted once the activity is destroyed.
        notificationManager.cancelAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On a blank page or one whose URL contains 'emptyDetail', back uses a
            // press-twice-to-exit scheme; on any other page it navigates the WebView history.
            if (webViewHost.webView.getUrl() == null || webViewHost.webView.getUrl().indexOf("emptyDetail") != -1) {
                if (backPressCount == 0) {
                    backPressCount++;
                    Timer timer = new Timer();
                    Toast.makeText(currentActivity, R.string.navigator_text, Toast.LENGTH_SHORT).show();
                    // After 2000 ms the count returns to 0, so the second press must come within
                    // two seconds; the timer cancels itself.
                    timer.schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            backPressCount = 0;
                            timer.cancel();
                        }
                    }, 2000);
                } else if (backPressCount == 1) {
                    // Terminates the whole process, not just this activity.
                    System.exit(0);
                }
                return false;
            } else {
                webViewHost.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When removeSharedWebView reports false, default back handling runs.
        if (!WebViewManager.removeSharedWebView()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every permission result to QRCodeUtil after the framework's own handling.
        QRCodeUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
