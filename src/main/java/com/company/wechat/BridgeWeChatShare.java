/*
 * Shares a web page link through the IWXAPI SDK when a WebView page calls the two JavaScript
 * methods exposed under NAME. init must run first and keeps only the first activity, default
 * thumbnail and listener it receives. Each share builds the message and fetches a thumbnail from
 * thumbPath over HTTP or HTTPS, falling back to the default. It scales the thumbnail to 150x150
 * PNG bytes, sends the request, then hands the caller's data string to the listener. The download
 * and compression helpers are static and hold no state.
 */
package com.company.wechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.company.general.BundleHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BridgeWeChatShare {
    @Keep
    public final static String NAME="WeChatShareBridge";

    private IWXAPI api;
    private BundleHandler listener;
    private Activity activity;
    /**
     * Default thumbnail kept for the life of the singleton; shares only ever send copies of it, so
     * it is never recycled here.
     */
    private Bitmap thumbnail;
    private static BridgeWeChatShare instance;
    private BridgeWeChatShare() { }

    @Keep
    synchronized public static BridgeWeChatShare getInstance() {
        if (instance == null){
            synchronized (BridgeWeChatShare.class){
                if (instance == null){
                    instance = new BridgeWeChatShare();
                }
            }
        }
        return instance;
    }

    @Keep
    public void init(Activity a, Bitmap t, BundleHandler l, String appID){
        if (null == activity){
            activity = a;
            api = WXAPIFactory.createWXAPI(activity, appID, false);
            api.registerApp(appID);
        }
        if (null == thumbnail){
            thumbnail = t;
        }
        if(null == listener){
            listener = l;
        }
    }

    /**
     * The download runs on the calling thread, so the call waits until thumbPath is fetched or
     * fails. The listener is called right after sendReq, not when the user finishes sharing, and
     * is skipped when the app is missing.
     */
    private void shareWebpage(String url, int scene, String title, String description, String thumbPath, String data){
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, R.string.wechat_installer_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumbnail = downloadBitmap(thumbPath);
        // without a picture at thumbPath, a copy of the default thumbnail given to init is sent
        if (thumbnail == null) {
            thumbnail = this.thumbnail.copy(Bitmap.Config.ARGB_8888, false);
        }
        // Any source size is stretched to exactly 150x150 without keeping the aspect ratio; for
        // example, a 300x200 image becomes 150x150.
        Bitmap scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, 150, 150, true);
        // a 150x150 picture comes back as itself, and compressToPng recycles it after use
        if (scaledThumbnail != thumbnail) {
            thumbnail.recycle();
        }
        msg.thumbData = compressToPng(scaledThumbnail);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Prefix plus the current time in milliseconds keeps ids distinct between shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.scene = scene;
        req.message = msg;

        api.sendReq(req);

        Bundle dataBundle = new Bundle();
        dataBundle.putString("Data", data);

        listener.handleBundle(dataBundle);
    }

    @Keep
    @JavascriptInterface
    public void SessionShare(String url, String title, String description, String thumbPath, String data){
        // WXSceneSession sends the card to a single chat.
        shareWebpage(url, SendMessageToWX.Req.WXSceneSession, title, description, thumbPath, data);
    }

    @Keep
    @JavascriptInterface
    public void MomentsShare(String url, String title, String description, String thumbPath, String data){
        // WXSceneTimeline posts the card to the user's feed.
        shareWebpage(url, SendMessageToWX.Req.WXSceneTimeline, title, description, thumbPath, data);
    }

    private boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    private static String makeTransactionId(String prefix) {
        return prefix+System.currentTimeMillis();
    }

    /**
     * Recycles the input bitmap after writing it, so callers must not touch it afterward; PNG is
     * lossless, so the quality value 100 has no effect.
     */
    private static byte[] compressToPng(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        bitmap.recycle();
        byte[] result = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed here.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buff_size = 1024;
        byte[] bytes = new byte[buff_size];
        for (;;) {
            int count = is.read(bytes, 0, buff_size);
            if (count == -1) {
                break;
            }
            os.write(bytes, 0, count);
        }
    }

    /**
     * Returns null on any IOException, including malformed URLs, schemes other than HTTP(S) and
     * network errors, and also when BitmapFactory cannot decode the bytes.
     */
    private static Bitmap downloadBitmap(String url) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            URL source = new URL(url);
            String protocol = source.getProtocol();
            // Schemes such as file or ftp are rejected before any stream opens, and throwing
            // MalformedURLException sends them to the same null return.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new MalformedURLException("Unsupported protocol: " + protocol);
            }
            in = new BufferedInputStream(source.openStream(), 1024);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 1024);
            copyStream(in, out);
            // Without this flush, up to the last 1024 bytes could still sit in the buffer and be
            // missing from toByteArray.
            out.flush();
            final byte[] data = dataStream.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
