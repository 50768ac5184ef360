/*
 * Shows a PDF downloaded from a URL given in the launching intent. onCreate reads the URL and
 * target folder and calls startDownload. startDownload first asks FileDownloader for the length,
 * then downloads into a file named from the URL. The download callbacks post messages with what
 * codes 0 to 3 to handler, which shows a retry dialog on failure, switches the content view to a
 * PDFViewPager on success, toasts on pause and updates the progress dialog. The pager and progress
 * dialog are fields shared by those handler cases and onDestroy.
 */
package com.company.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.company.general.ApkInstallUtil;
import com.company.general.ConfirmDialog;
import com.company.general.DownloadProgressDialog;
import com.company.general.FileDownloader;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFViewActivity extends AppCompatActivity {
    /**
     * Kept as fields so the retry button in the failure dialog can restart the same download.
     */
    private String pdfUrl, pdfTargetPath;
    private PDFViewPager pdfViewPager;
    private DownloadProgressDialog progressDialog;
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        progressDialog = new DownloadProgressDialog(activity);

        // The launching intent must carry extras with pdfUrl and pdfTargetPath strings, and the
        // progress dialog must exist before any download message reaches handler.
        Bundle bundle = getIntent().getExtras();
        pdfUrl = bundle.getString("pdfUrl");
        pdfTargetPath = bundle.getString("pdfTargetPath");
        startDownload(pdfUrl, pdfTargetPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null until a download has succeeded and the pager was built, so this check covers
        // leaving the screen before then.
        if (pdfViewPager != null) {
            ((es.voghdev.pdfviewpager.library.a.a) pdfViewPager.getAdapter()).a();
        }
    }

    private void startDownload(String url, String targetPath) {
        // The download begins only from the length callback, so each retry repeats the length
        // request as well.
        FileDownloader.getFileLength(url, length -> downloadPdf(url, targetPath, length));
    }

    private void downloadPdf(String url, String targetPath, Long length) {
        String suffix = "pdf|doc|txt";
        Pattern pattern = Pattern.compile("[\\w]+[\\.](" + suffix + ")");

        // the file name is the last "name.suffix" match in the url
        Matcher matcher = pattern.matcher(url);
        String filepath = null;
        while (matcher.find()) {
            filepath = matcher.group();
        }
        // without such a name, one made from the url keeps different downloads apart
        if (filepath == null) {
            // hashCode may be negative, and toHexString then gives the eight hex digits of its
            // two's complement, so the name is still plain hex.
            filepath = Integer.toHexString(url.hashCode()) + ".pdf";
        }

        File file = ApkInstallUtil.getApkFile(targetPath + File.separator + filepath);

        // Each listener callback wraps its result in a Message whose what code matches a case in
        // handler; success carries the target file and progress carries a map of byte counts.
        FileDownloader.download("1", url, file, length, handler, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess(Object callback) {
                Message message = new Message();
                message.what = 1;
                message.obj = file;
                ((Handler) callback).sendMessage(message);
            }

            @Override
            public void onFailure(Object callback) {
                Message message = new Message();
                message.what = 0;
                ((Handler) callback).sendMessage(message);
            }

            @Override
            public void onCancel(Object callback) {
                Message message = new Message();
                message.what = 2;
                ((Handler) callback).sendMessage(message);
            }

            @Override
            public void onProgress(Object callback, int currentBytes, int totalBytes) {
                Message message = new Message();
                Map<String, Integer> map = new HashMap<>();
                map.put("currentBytes", currentBytes);
                map.put("totalBytes", totalBytes);
                message.what = 3;
                message.obj = map;
                ((Handler) callback).sendMessage(message);
            }
        });
    }

    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that creates the activity, which lets the cases touch views and dialogs.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Failure closes the progress dialog and opens a dialog, set not cancelable, whose
                // OK button calls startDownload again with the saved URL and path.
                case 0:
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                    progressDialog.dialog.dismiss();
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    ConfirmDialog.DialogOptions dialogOptions = confirmDialog.new DialogOptions();
                    dialogOptions.message = "下载失败";
                    dialogOptions.okText = "点击重试";
                    dialogOptions.okListener = () -> {
                        Log.e("CommonDialog", "点击重试");
                        startDownload(pdfUrl, pdfTargetPath);
                    };
                    dialogOptions.cancelable = false;
                    confirmDialog.show(dialogOptions);
                    break;
                // The progress dialog is dismissed whether or not the pager could be built from
                // the file; a failure there only logs and toasts.
                case 1:
                    File file = (File) msg.obj;
                    try {
                        pdfViewPager = new PDFViewPager(activity, file.toString());
                        setContentView(pdfViewPager);
                    } catch (Exception e) {
                        Log.e("loadUrl", e.toString());
                        Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dialog.dismiss();
                    break;
                // Pause only toasts and leaves the progress dialog as it is.
                case 2:
                    Toast.makeText(activity, "Pause", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Map<String, Integer> map = (Map<String, Integer>) msg.obj;
                    int currentBytes = map.get("currentBytes");
                    int totalBytes = map.get("totalBytes");
                    // Multiplying by 100L keeps the math in long so large byte counts cannot
                    // overflow int; 512 of 2048 bytes gives 25, and a total of 0 gives 0 rather
                    // than dividing by zero.
                    progressDialog.setProgress(totalBytes > 0 ? (int) (currentBytes * 100L / totalBytes) : 0);
                    break;
            }
        }
    };
}
