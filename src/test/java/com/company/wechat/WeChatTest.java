/*
 * Checks the WeChat bridges through the WeChat open SDK, whose requests show as plain activity
 * starts for the com.tencent.mm package. Shares must carry the right scene and a non-empty
 * thumbnail, even when the thumbnail URL is missing. Logins must send the snsapi_userinfo scope. A
 * code delivered through WXEntryActivity must reach the page as WeChatLogin or WeChatBind with the
 * login's path. Without WeChat, a toast shows and nothing is started.
 */
package com.company.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.company.h5container.AppHarness;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import net.brivevel.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;

public class WeChatTest extends AppHarness {
    private static final String THUMB = "http://h5.schoolhub.example/thumb.png";

    /** The next request the app sent to WeChat. */
    private Bundle sentToWeChat() {
        // WeChat requests are started without a result code, so they are read with
        // getNextStartedActivity, which removes each one it returns.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        return request.getExtras();
    }

    @Test
    public void sharesGoToWeChatWithTheirSceneAndThePageHearsOfThemOnReturn() throws Exception {
        launchLoaded();
        installApp("com.tencent.mm");
        BridgeWeChatShare share = (BridgeWeChatShare) bridge("WeChatShareBridge");
        share.SessionShare("https://h5.example/a", "Title", "Text", THUMB, "session-data");
        Bundle sent = sentToWeChat();
        // Session shares use WXSceneSession and Moments shares (330) use WXSceneTimeline, both
        // read from the SDK's scene extra.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(sent.getByteArray("_wxobject_thumbdata").length > 0);
        returnToApp();
        assertEquals("javascript:shareSuccess('session-data')", lastJs());

        share.MomentsShare("https://h5.example/a", "Title", "Text", THUMB, "moments-data");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWeChat().getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void aThumbnailOfTheSentSizeOrNoneStillShares() throws Exception {
        try (OutputStream out = Files.newOutputStream(data.resolve("files/thumb150.png"))) {
            // Writes a 150x150 PNG into the served files, so one share uses a thumbnail already of
            // that size.
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launchLoaded();
        installApp("com.tencent.mm");
        BridgeWeChatShare share = (BridgeWeChatShare) bridge("WeChatShareBridge");
        share.SessionShare("https://h5.example/a", "Title", "Text", "http://h5.schoolhub.example/thumb150.png", "sized");
        assertTrue(sentToWeChat().getByteArray("_wxobject_thumbdata").length > 0);
        share.SessionShare("https://h5.example/a", "Title", "Text", "http://h5.schoolhub.example/missing.png", "missing");
        // A thumbnail URL that is not served still gives non-empty thumb data, and the share still
        // reaches the page on return.
        assertTrue(sentToWeChat().getByteArray("_wxobject_thumbdata").length > 0);
        returnToApp();
        assertEquals("javascript:shareSuccess('missing')", lastJs());
    }

    @Test
    public void withoutWeChatTheInstallerTipShows() throws Exception {
        launchLoaded();
        ((BridgeWeChatShare) bridge("WeChatShareBridge")).SessionShare("https://h5.example/a", "T", "D", THUMB, "d");
        assertEquals("Please install WeChat first", ShadowToast.getTextOfLatestToast());
        ((BridgeWeChatLogin) bridge("WeChatLoginBridge")).Login(false, "/home");
        // The login without WeChat is sent nowhere either, after the share's toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginCodeFromWeChatReachesThePageAndBindAfterABind() throws Exception {
        launchLoaded();
        installApp("com.tencent.mm");
        BridgeWeChatLogin login = (BridgeWeChatLogin) bridge("WeChatLoginBridge");
        login.Login(false, "/home");
        assertEquals("snsapi_userinfo", sentToWeChat().getString("_wxapi_sendauth_req_scope"));
        weChatAnswers("code-1");
        returnToApp();
        assertEquals("javascript:WeChatLogin('code-1','/home')", lastJs());

        login.Login(true, "/bind");
        // Only removes the second auth request from the queue, so the next started activity read
        // is WeChat's answer.
        sentToWeChat();
        weChatAnswers("code-2");
        returnToApp();
        assertEquals("javascript:WeChatBind('code-2','/bind')", lastJs());
    }

    /** WeChat starts the app's WXEntryActivity with its answer to the auth request. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        resp.toBundle(args.bundle);
        MMessageActV2.send(activity, args);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }
}
