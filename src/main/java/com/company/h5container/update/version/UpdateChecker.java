/*
 * Checks a server for a newer app version. startCheck runs checkTask on a new thread, which POSTs
 * the installed version name as JSON and posts either the reply body (what=1) or a failure
 * (what=2) to handler. The handler parses the reply on its own looper thread, and applyUpdate
 * compares the installed version with the server's versionName. A newer server version triggers a
 * file-length lookup before onUpdateFound; otherwise the listener gets onUpToDate. A failed
 * request, a reply parse error or a comparison error ends in onFailed.
 */
package com.company.h5container.update.version;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.company.general.FileDownloader;
import com.company.h5container.AppConfig;
import com.company.h5container.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the UpdateChecker,
     * so that thread needs a Looper and receives every result and listener call made from here.
     */
    @SuppressLint({"HandlerLeak"})
    Handler handler = new Handler() {
        private void handleCheckError() {
            Toast.makeText(UpdateChecker.this.context, UpdateChecker.this.context.getResources().getString(R.string.check_update_fail), Toast.LENGTH_SHORT).show();
            UpdateChecker.this.listener.onFailed();
        }

        @Override
        public final void handleMessage(Message msg) {
            // what=1 carries the response body in obj; what=2 means the request failed and carries
            // nothing.
            switch (msg.what) {
                case 1:
                    String accessResult = (String) msg.obj;
                    // 如果检测成功
                    try {
                        JSONObject json = new JSONObject(accessResult);
                        // All five keys must be present, or getString/getInt throws JSONException
                        // and control falls through to handleCheckError.
                        UpdateChecker.this.applyUpdate(
                                json.getString("versionName"),
                                json.getString("updateUrl"),
                                json.getString("description"),
                                json.getString("packageVersion"),
                                json.getInt("mandatory"));
                        // Returning here means handleCheckError below runs only when parsing
                        // failed.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleCheckError();
                    return;
                case 2:
                    handleCheckError();
                    return;
                default:
                    return;
            }
        }
    };
    Context context;
    UpdateListener listener;
    public Runnable checkTask = new Runnable() {
        @Override
        public final void run() {
            InputStream netStream = null;
            OutputStream outputStream = null;
            try {
                // 与服务器建立连接并传送信息
                URL url = new URL(AppConfig.VERSION_QUERY_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                //设置连接超时时间
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json");
                // Stays empty if the package lookup fails, so the request is still sent, with an
                // empty versionName.
                String currentVersionName = "";
                try {
                    currentVersionName = UpdateChecker.this.context.getPackageManager().getPackageInfo(
                            UpdateChecker.this.context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String postString = "{\"packageVersion\":\"" + "net.vendor" + "\"," + "\"versionName\":\"" + currentVersionName + "\"}";
                conn.setRequestProperty("Content-Length", String.valueOf(postString.length()));

                //获取数据输出流
                outputStream = conn.getOutputStream();

                //现在就开始往服务器发送数据了
                outputStream.write(postString.getBytes());
                outputStream.flush();

                //判断服务器响应
                int responseCode = conn.getResponseCode();
                Log.e("Code", "Code: " + responseCode + ", getResponseMessage: " + conn.getResponseMessage());
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // reported as what=2.
                if (responseCode == 200) {
                    //开始获取服务器返回的数据
                    //获取输入流
                    netStream = conn.getInputStream();
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    // The whole body is collected as raw bytes and decoded once, so a multi-byte
                    // UTF-8 character split across two 1024-byte reads still decodes correctly.
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    while ((len = netStream.read(bytes)) != -1) {
                        reply.write(bytes, 0, len);
                    }
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = reply.toString("UTF-8");
                    UpdateChecker.this.handler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = 2;
                    UpdateChecker.this.handler.sendMessage(message);
                }
            } catch (Exception e) {
                // 如果检测失败
                Log.e("Error", "Exception: " + e.getMessage());
                // Timeouts (5 s for connect and for read), connection errors and stream errors all
                // take the same what=2 path as a non-200 response.
                Message message = Message.obtain();
                message.what = 2;
                UpdateChecker.this.handler.sendMessage(message);
            } finally {
                //关闭网络流和输出流
                try {
                    if (netStream != null) {
                        netStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Error", "IOException: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Compares dot-separated numeric versions segment by segment and returns 1, 0 or -1 when A is
     * newer, equal or older. Trailing zero segments are ignored: "1.2" vs "1.2.0" gives 0, while
     * "1.2" vs "1.2.1" gives -1. A segment that is not a decimal integer makes Integer.parseInt
     * throw NumberFormatException, which the caller turns into onFailed.
     */
    private static int compareVersions(String versionA, String versionB) {
        if (versionA.equals(versionB)) {
            return 0;
        }
        String[] versionStringA = versionA.split("\\.");
        String[] versionStringB = versionB.split("\\.");
        int minLength = Math.min(versionStringA.length, versionStringB.length);
        int diff = 0;
        int index = 0;
        while (index < minLength) {
            // Numeric, not textual: "1.10" vs "1.9" gives 10 - 9 = 1 in the second segment, so A
            // is newer.
            diff = Integer.parseInt(versionStringA[index]) - Integer.parseInt(versionStringB[index]);
            if (diff != 0) {
                break;
            }
            index++;
        }
        // When the shared prefix is equal, the longer version is newer only if one of its extra
        // segments is above zero.
        if (diff == 0) {
            for (int i = index; i < versionStringA.length; i++) {
                if (Integer.parseInt(versionStringA[i]) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < versionStringB.length; i++) {
                if (Integer.parseInt(versionStringB[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else if (diff > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    public interface UpdateListener {
        void onChecked();

        void onFailed();

        void onUpToDate();

        void onUpdateFound(String versionName, Long fileLength, String description, String updateUrl, String packageVersion, int mandatory);
    }

    public UpdateChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Each call starts a fresh thread; concurrent calls share the same handler and listener.
     */
    public final void startCheck() {
        new Thread(this.checkTask).start();
    }


    private void applyUpdate(String latestVersion, String updateUrl, String description, String packageVersion, int mandatory) {
        try {
            // The installed version is the first argument, so -1 means the server's version is
            // newer.
            int result = compareVersions(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName, latestVersion);
            // onChecked fires before either outcome, so the listener always sees it ahead of
            // onUpdateFound or onUpToDate.
            this.listener.onChecked();
            if (result == -1) {
                // onUpdateFound waits until FileDownloader reports the file size, so the listener
                // gets the size together with the other update details.
                FileDownloader.getFileLength(updateUrl, new FileDownloader.LengthCallback() {
                    @Override
                    public final void onLength(Long length) {
                        // Literal backslash-n pairs in the server's description become real line
                        // breaks.
                        UpdateChecker.this.listener.onUpdateFound(latestVersion, length,
                                description.replace("\\n", "\n"), updateUrl, packageVersion, mandatory);
                    }
                });
            } else {
                this.listener.onUpToDate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.listener.onFailed();
        }
    }
}
