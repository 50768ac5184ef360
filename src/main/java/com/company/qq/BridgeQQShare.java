/*
 * Lets web pages share links to QQ or Qzone through a single shared instance that is exposed to
 * JavaScript under NAME. init must run first, because it supplies the activity, the callback and
 * the app id. ShareToQQ downloads iconUrl over http or https, scales it to 256 by 256, and writes
 * it as a PNG to a fixed local file whose path goes in imageUrl. shareToQzone instead passes
 * iconUrl itself inside a list. Both methods then hand the caller's data string back to callback
 * under the key Data.
 */
package com.company.qq;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.company.general.BundleHandler;
import com.tencent.tauth.c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BridgeQQShare {

    @Keep
    public static final String NAME = "QQShareBridge";

    public static BridgeQQShare instance;

    private Activity activity;

    private c tencent;

    /**
     * Receives the caller's data string under the key Data after each share call.
     */
    private BundleHandler callback;

    private Bitmap icon;

    private BridgeQQShare() {
    }

    @Keep
    public synchronized static BridgeQQShare getInstance() {
        if (instance == null) {
            synchronized (BridgeQQShare.class) {
                if (instance == null) {
                    instance = new BridgeQQShare();
                }
            }
        }
        return instance;
    }

    @Keep
    public void init(Activity activity, Bitmap icon, BundleHandler callback, String appId) {
        // A field is set only while it is still null, so later calls do not replace values already
        // stored.
        if (this.activity == null) {
            this.activity = activity;
            tencent = c.a(appId, this.activity.getApplicationContext());
        }
        if (this.icon == null) {
            this.icon = icon;
        }
        if (this.callback == null) {
            this.callback = callback;
        }
    }

    @JavascriptInterface
    @Keep
    public void ShareToQQ(String url, String title, String description, String iconUrl, String data) {

        // Uses the same installed check as the login bridge; without QQ a toast is shown and no
        // callback fires.
        if (!isQqInstalled()) {
            Toast.makeText(activity, R.string.qq_installer_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle shareToQQBundle = new Bundle();

        shareToQQBundle.putInt("req_type", 1);
        shareToQQBundle.putString("title", title);
        shareToQQBundle.putString("summary", description);
        shareToQQBundle.putString("targetUrl", url);

        // downloadBitmap returns null for URLs that are not http or https, malformed URLs, read
        // errors or data that does not decode, and in that case the bundle gets no imageUrl.
        Bitmap newIcon = BridgeQQShare.downloadBitmap(iconUrl);
        if (newIcon != null) {
            // Scales to 256 by 256 whatever the aspect ratio, so a 512 by 128 icon is stretched;
            // the downloaded bitmap is recycled once the scaled copy exists.
            Bitmap bitmap = Bitmap.createScaledBitmap(newIcon, 256, 256, true);
            newIcon.recycle();
            // saveIconToFile returns null when writing fails, and that null is stored as imageUrl.
            shareToQQBundle.putString("imageUrl", saveIconToFile(bitmap));
        }


        // A fresh listener; its success handler reports to the login bridge's callback.
        QqAuthListener listener = new QqAuthListener();

        com.tencent.open.d.a.c("openSDK_LOG.Tencent", "shareToQQ()");


        new com.tencent.connect.d.a(tencent.b_3.b).a(activity, shareToQQBundle, listener);

        // Data goes back right after the share call returns, not from the listener, so it does not
        // signal that the share finished.
        Bundle bundle = new Bundle();
        bundle.putString("Data", data);
        callback.handleBundle(bundle);

    }

    @JavascriptInterface
    @Keep
    public void shareToQzone(String url, String title, String description, String iconUrl, String data) {

        if (!isQqInstalled()) {
            Toast.makeText(activity, R.string.qq_installer_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        //分享类型
        Bundle shareToQzoneBundle = new Bundle();
        shareToQzoneBundle.putInt("req_type", 1);
        //分享标题
        shareToQzoneBundle.putString("title", title);
        //分享摘要
        shareToQzoneBundle.putString("summary", description);
        //这条分享消息被好友点击后的跳转URL。
        shareToQzoneBundle.putString("targetUrl", url);
        //分享图片的URL
        ArrayList<String> imageUrls = new ArrayList<String>();
        // The Qzone request takes a list and gets the raw iconUrl, with no download or local copy.
        imageUrls.add(iconUrl);
        shareToQzoneBundle.putStringArrayList("imageUrl",imageUrls);
        QqAuthListener listener = new QqAuthListener();


        com.tencent.open.d.a.c("openSDK_LOG.Tencent", "shareToQzone()");


        new com.tencent.connect.d.c(tencent.b_3.b).a(activity, shareToQzoneBundle, listener);

        Bundle bundle = new Bundle();
        bundle.putString("Data", data);
        callback.handleBundle(bundle);

    }

    private static String withTimestamp(String prefix) {
        if (prefix != null) {
            StringBuilder name = new StringBuilder(prefix + System.currentTimeMillis());
            return name.toString();
        } else {
            return String.valueOf(System.currentTimeMillis());
        }

    }

    private static byte[] bitmapToPngBytes(Bitmap bitmap, boolean autoRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (autoRecycle) {
            bitmap.recycle();
        }
        byte[] png = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return png;
    }

    /**
     * Always writes the same icon/icon.png under the app's external files directory, so each share
     * overwrites the last icon; PNG is lossless, so the quality of 100 is ignored.
     */
    private String saveIconToFile(Bitmap bitmap) {
        File file;
        try {
            file = new File(activity.getExternalFilesDir(null).getAbsolutePath()
                    + "/icon/", "icon.png");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    private boolean isQqInstalled(){
        List<PackageInfo> pinfo = activity.getPackageManager().getInstalledPackages(0);
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the whole response into memory; only http and https URLs are fetched.
     */
    private static Bitmap downloadBitmap(String url) {
        try {
            URL uri = new URL(url);
            String protocol = uri.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            InputStream inputStream = new BufferedInputStream(uri.openStream(), 1024);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            OutputStream outputStream = new BufferedOutputStream(dataStream, 1024);
            copyStream(inputStream, outputStream);
            // The flush pushes any bytes still held in the 1 KB buffer into dataStream; without
            // it, toByteArray could miss the tail of the image.
            outputStream.flush();
            byte[] data = dataStream.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies until read returns -1, writing only count bytes each time because a read may fill
     * just part of the buffer.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        while((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

}
