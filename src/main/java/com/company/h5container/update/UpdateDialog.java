/*
 * Drives an in-app APK update prompt. One reused Dialog first shows the version, size and
 * description. On confirm it swaps to a progress layout and downloads the APK into the app's
 * external files directory, mirroring progress in a status-bar notification, and then tries to
 * install it. Download callbacks post message codes to the handler field, which moves the progress
 * bar or rebuilds the prompt. Fields such as version, size, apkName, updateType and callback must
 * be set before the showForcedUpdate or handler paths, because those paths read the fields rather
 * than parameters. An updateType of 1 makes the prompt mandatory, and 0 lets the user decline.
 */
package com.company.h5container.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.company.general.ApkInstallUtil;
import com.company.general.FileDownloader;
import com.company.general.NotificationHelper;
import com.company.h5container.AppConfig;
import com.company.h5container.MainActivity;
import com.company.h5container.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class UpdateDialog {
    Context context;
    ProgressBar progressBar;
    TextView progressText;
    public String version;
    /**
     * Size in bytes. It is shown as megabytes with two decimals and passed to the downloader.
     */
    public Long size;
    public String description;
    public String downloadUrl;
    public String apkName;
    /**
     * 1 hides the cancel button and needs a double back press to close the app. 0 lets back
     * dismiss the dialog and call callback.cancel. With any other value the back key is not
     * handled here.
     */
    public int updateType;
    public UpdateCallback callback;
    Dialog dialog;
    /**
     * 0 means no recent back press. A timer resets it 2000 ms after the first press.
     */
    short backPressCount = 0;

    public UpdateDialog(Context context){
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        // With cancel disabled, the back key acts only through the key listener below.
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Mandatory update: a second back press within 2 seconds closes the app
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && updateType == 1) {
                    // The first press counts, shows a toast and schedules the reset. A second
                    // press before the reset dismisses the dialog and finishes the current
                    // activity.
                    if(backPressCount == 0) {
                        backPressCount++;
                        Timer timer = new Timer();
                        Toast.makeText(MainActivity.currentActivity, R.string.navigator_text, Toast.LENGTH_SHORT).show();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                backPressCount = 0;
                                // Each first press creates its own Timer, and cancelling it here
                                // ends that timer's thread after its single run.
                                timer.cancel();
                            }
                        }, 2000);
                    }else {
                        UpdateDialog.this.dialog.dismiss();
                        MainActivity.currentActivity.finish();
                    }
                    // Consuming the event keeps the dialog from doing anything further with the
                    // back press.
                    return true;
                }else{
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                            && updateType == 0) {
                        UpdateDialog.this.dialog.dismiss();
                        UpdateDialog.this.callback.cancel();
                        return true;
                    }
                    // Other keys, key-up events and other updateType values go to the default
                    // handling, which cannot cancel the dialog.
                    return false;
                }

            }
        });
    }

    /**
     * Stores the values that showUpdateTip, showForcedUpdate and the handler later read back from
     * the fields.
     */
    private void setUpdateInfo(String version, Long size, String description, String downloadUrl, String apkName, int updateType, UpdateCallback callback){
        this.version = version;
        this.size = size;
        this.description = description;
        this.downloadUrl = downloadUrl;
        this.apkName = apkName;
        this.updateType = updateType;
        this.callback = callback;
    }

    private void showUpdateTip(){
        // The forcedUpdate flag only changes the confirm button's label. The cancel button still
        // follows updateType.
        showUpdateDialog(this.version, this.size, this.description, this.downloadUrl, this.apkName, this.updateType, false);
    }

    public void showForcedUpdate(){
        showUpdateDialog(this.version, this.size, this.description, this.downloadUrl, this.apkName, this.updateType, true);
    }

    /**
     * Re-inflates update_tip on every call, so the listeners are bound to the arguments of the
     * latest call. The confirm listener, however, reads the callback and context from fields.
     */
    public void showUpdateDialog(String version, Long size, String description, String downloadUrl, String apkName, int updateType, boolean forcedUpdate) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(R.layout.update_tip, null));

        TextView version_name = dialog.findViewById(R.id.version_name);
        if (version_name != null) {
            version_name.setText(context.getResources().getString(R.string.version)+": "+version);
        }

        TextView size_text = dialog.findViewById(R.id.size_text);
        if (size_text != null) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // For example, 5242880 bytes gives 5242880 / 1024 / 1024 = 5.0, which is shown as
            // "5.00MB".
            String size_mb = decimalFormat.format(size/1024.0/1024.0)+"MB";
            size_text.setText(context.getResources().getString(R.string.size)+": "+size_mb);
        }


        TextView version_description = dialog.findViewById(R.id.version_description);
        if (version_description != null) {
            version_description.setText(description);
        }

        TextView cancel_update_button = dialog.findViewById(R.id.cancel_update_button);
        if (updateType == 1) {
            cancel_update_button.setVisibility(View.GONE);
        }
        if (cancel_update_button != null) {
            cancel_update_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    callback.cancel();
                }
            });
        }

        TextView now_update_button = dialog.findViewById(R.id.now_update_button);
        // On a forced reshow, the button reads click_reload instead of its layout text.
        if (forcedUpdate) now_update_button.setText(R.string.click_reload);
        if (now_update_button != null) {
            now_update_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The prompt is dismissed before showProgressBar puts the progress layout into
                    // the same dialog and shows it again.
                    dialog.dismiss();

                    showProgressBar();

                    // For example, apkName "app" and version "2.1" give "app2.1.apk", stored under
                    // the external files directory plus AppConfig.APK_DIR.
                    String apkFullName = apkName+version+".apk";

                    File file = ApkInstallUtil.getApkFile(context.getExternalFilesDir(null).getAbsolutePath() + AppConfig.APK_DIR + File.separator + apkFullName);

                    NotificationHelper helper = new NotificationHelper();
                    Activity activity = MainActivity.currentActivity;
                    String channelName = apkName + MainActivity.currentActivity.getResources().getString(R.string.version_update);
                    helper.activity = activity;
                    // Notification id 1 and channel id "1" are used by every notify and cancel
                    // call below, so each download reuses one notification.
                    helper.notificationId = 1;
                    helper.channelName = channelName;
                    helper.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification channels exist only from Android O. NotificationCompat ignores
                    // the channel id on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("1", helper.channelName, NotificationManager.IMPORTANCE_MIN);
                        helper.notificationManager.createNotificationChannel(channel);
                    }
                    helper.builder = new NotificationCompat.Builder(helper.activity, "1");

                    NotificationCompat.Builder builder = helper.builder;

                    // An ongoing notification cannot be swiped away by the user.
                    builder.setOngoing(true);
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    builder.setContentTitle(activity.getResources().getString(com.company.general.R.string.download_title))
                            .setContentText(activity.getResources().getString(com.company.general.R.string.download_text))
                            .setSmallIcon(R.mipmap.ic_launcher);

                    // Each listener method casts its obj to a Handler and sends a code: 0 for
                    // failure, 1 for success, 2 for cancel and 3 for progress. handleMessage turns
                    // these codes into dialog changes.
                    FileDownloader.download("1", downloadUrl, file, size, handler, new FileDownloader.DownloadListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            Log.e("xxx", "onSuccess");
                            String content = MainActivity.currentActivity.getResources().getString(R.string.download_success);
                            builder.setContentText(content);
                            // Success replaces the progress text on the same notification id
                            // instead of posting a new notification.
                            helper.notificationManager.notify(helper.notificationId, helper.builder.build());
                            // Installation is attempted before message 1 rebuilds the prompt.
                            ApkInstallUtil.tryInstallApk(context, file, "net.brivevel");
                            Message msg = new Message();
                            msg.what = 1;
                            ((Handler)obj).sendMessage(msg);
                        }

                        @Override
                        public void onFailure(Object obj) {
                            Log.e("xxx", "onError");
                            // On failure the notification is removed before message 0 reopens the
                            // prompt.
                            helper.notificationManager.cancel(helper.notificationId);
                            Message msg = new Message();
                            msg.what = 0;
                            ((Handler)obj).sendMessage(msg);
                        }

                        @Override
                        public void onProgress(Object obj, int currentBytes, int totalBytes) {
                            Log.d("xxx", "onProgress, currentBytes = " + currentBytes + ", totalBytes = " + totalBytes);
                            String currentText = ApkInstallUtil.formatSize(currentBytes)+"/"+ApkInstallUtil.formatSize(totalBytes)+"MB";
                            builder.setContentText(currentText);
                            // The notification's progress uses raw byte counts as its maximum and
                            // current value, while the dialog's bar works in percent.
                            builder.setProgress(totalBytes, currentBytes, false);
                            helper.notificationManager.notify(helper.notificationId, helper.builder.build());

                            Message msg = new Message();
                            // Both counts go to the handler, which turns them into a percentage.
                            HashMap<String, Integer> map = new HashMap<>();
                            map.put("currentBytes", currentBytes);
                            map.put("totalBytes", totalBytes);
                            msg.what = 3;
                            msg.obj = map;
                            ((Handler)obj).sendMessage(msg);
                        }

                        @Override
                        public void onCancel(Object obj) {
                            Log.e("xxx", "onPause");
                            // Cancellation removes the notification, like failure, but sends code
                            // 2.
                            helper.notificationManager.cancel(helper.notificationId);
                            Message msg = new Message();
                            msg.what = 2;
                            ((Handler)obj).sendMessage(msg);
                        }
                    });

                }
            });
        }

        // Shows the prompt content that was just built.
        showDialog();

    }

    /**
     * Must run before setProgress, which writes to the progressBar and progressText fields set
     * here.
     */
    private void showProgressBar() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(R.layout.update_progress_bar, null));
        progressBar = dialog.findViewById(R.id.progressbar1);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        progressText = dialog.findViewById(R.id.progress_text);
        progressText.setText("0%");

        showDialog();
    }

    /**
     * Expects 0 to 100, matching the bar's maximum of 100.
     */
    private void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress+"%");
    }

    private void hideDialog() {
        dialog.dismiss();
    }

    /**
     * Dismissing first makes each call a fresh show of whatever content view was set last.
     */
    public void showDialog(){
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        dialog.show();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * UpdateDialog, so handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //下载出错
                case 0:
                    Toast.makeText(MainActivity.currentActivity, "Error", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Error and cancel both rebuild the prompt with the click_reload label so the
                    // user can retry.
                    showForcedUpdate();
                    break;
               case 1:
                   Toast.makeText(MainActivity.currentActivity, "Success", Toast.LENGTH_SHORT).show();
                   // Success rebuilds the ordinary prompt, with its button label left as in the
                   // layout.
                   showUpdateDialog(version, size, description, downloadUrl, apkName, updateType, false);
                    break;
                case 2:
                    Toast.makeText(MainActivity.currentActivity, "Pause", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    showForcedUpdate();
                    break;

                case 3:
                    Map<String, Integer> progress = (Map<String, Integer>) msg.obj;
                    int currentBytes = progress.get("currentBytes");
                    int totalBytes = progress.get("totalBytes");
                    // The value is truncated by the int cast. For example, 2621440 / 5242880 × 100
                    // = 50.0 gives 50, and 33.9 gives 33.
                    double p = ((double)currentBytes/(double)totalBytes)*100;
                    setProgress((int)p);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does the same as showProgressBar, but through the given instance's fields rather than this.
     */
    private static void initProgressView(final UpdateDialog instance){
        LayoutInflater inflater = (LayoutInflater) instance.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        instance.dialog.setContentView(inflater.inflate(R.layout.update_progress_bar, null));
        instance.progressBar = instance.dialog.findViewById(R.id.progressbar1);
        instance.progressBar.setIndeterminate(false);
        instance.progressBar.setMax(100);
        instance.progressBar.setProgress(0);

        instance.progressText = instance.dialog.findViewById(R.id.progress_text);
        instance.progressText.setText("0%");

        instance.showDialog();
    }

    /**
     * Called when an optional update is declined, either by the cancel button or by the back key
     * with updateType 0.
     */
    public interface UpdateCallback{
        void cancel();
    }
}
