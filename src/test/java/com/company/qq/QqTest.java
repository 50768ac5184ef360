/*
 * Checks the QQ bridges against the QQ SDK classes found here, which send each request as an
 * activity start for a result, addressed to the QQ package. Shares to QQ and Qzone and logins are
 * checked for what is sent. After returnToApp, the page must receive a javascript: call built from
 * the share's data or the login's token, openid and path. Without QQ installed, login only shows a
 * toast.
 */
package com.company.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.company.h5container.AppHarness;
import com.tencent.connect.common.c.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class QqTest extends AppHarness {
    private static final String ICON = "http://h5.schoolhub.example/thumb.png";

    /** The next request the app sent to QQ. */
    private ShadowActivity.IntentForResult sentToQq() {
        // getNextStartedActivityForResult removes the request it returns, so each call checks the
        // next one sent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Request.QQ_PACKAGE, request.intent.getPackage());
        return request;
    }

    @Test
    public void sharesGoToQqAndQzoneAndThePageHearsOfThemOnReturn() throws Exception {
        launchLoaded();
        installApp(Request.QQ_PACKAGE);
        BridgeQQShare share = (BridgeQQShare) bridge("QQShareBridge");
        share.ShareToQQ("https://h5.example/a", "Title", "Text", ICON, "qq-data");
        Intent toQq = sentToQq().intent;
        assertEquals(Request.ACTION_SHARE_TO_QQ, toQq.getAction());
        assertEquals("https://h5.example/a", toQq.getStringExtra("targetUrl"));
        // A QQ share sends the icon as a non-empty local file in imageUrl, while a Qzone share
        // (247) sends the original URL as the first entry of a list.
        assertTrue(new File(toQq.getStringExtra("imageUrl")).length() > 0);
        returnToApp();
        assertEquals("javascript:shareSuccess('qq-data')", lastJs());

        share.shareToQzone("https://h5.example/b", "Title", "Text", ICON, "it's\nshared");
        Intent toQzone = sentToQq().intent;
        assertEquals(Request.ACTION_SHARE_TO_QZONE, toQzone.getAction());
        assertEquals(ICON, toQzone.getStringArrayListExtra("imageUrl").get(0));
        returnToApp();
        // The page data it's\nshared reaches the page with the quote and the newline escaped as \'
        // and \n, so the javascript: string stays one valid quoted argument.
        assertEquals("javascript:shareSuccess('it\\'s\\nshared')", lastJs());
    }

    @Test
    public void withoutQqTheInstallerTipShows() throws Exception {
        launchLoaded();
        ((BridgeQQLogin) bridge("QQLoginBridge")).Login(false, "/home");
        assertEquals("Please install QQ first", ShadowToast.getTextOfLatestToast());
        // Without QQ nothing is sent, so the queue of started activities is empty.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginResultFromQqReachesThePageAndBindAfterABind() throws Exception {
        launchLoaded();
        installApp(Request.QQ_PACKAGE);
        BridgeQQLogin login = (BridgeQQLogin) bridge("QQLoginBridge");
        login.Login(false, "/home");
        // The token and openid from this JSON, plus the login's path, form the QQLogin call
        // checked at 268.
        qqAnswers(sentToQq(), "{\"ret\": 0, \"access_token\": \"token-1\", \"openid\": \"open-1\"}");
        returnToApp();
        assertEquals("javascript:QQLogin('token-1','open-1','/home')", lastJs());

        // The first argument set to true makes the same kind of answer come back as QQBind instead
        // of QQLogin.
        login.Login(true, "/bind");
        qqAnswers(sentToQq(), "{\"ret\": 0, \"access_token\": \"token-2\", \"openid\": \"open-2\"}");
        returnToApp();
        assertEquals("javascript:QQBind('token-2','open-2','/bind')", lastJs());
    }

    /**
     * Checks that the request was a login, then delivers RESULT_OK to the activity with the JSON
     * in the response extra, as the QQ app's answer.
     */
    private void qqAnswers(ShadowActivity.IntentForResult request, String response) {
        assertEquals(Request.ACTION_LOGIN, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Request.KEY_RESPONSE, response));
    }
}
