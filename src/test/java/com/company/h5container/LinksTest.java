/*
 * Checks how MainActivity handles links and navigation in its page. A window.open request becomes
 * a popup WebView, and that window's URL handling decides where the link goes: PDF links are
 * downloaded into PDFViewActivity, while videos and other pages are shown through bundled asset
 * pages. The tests also cover full-screen custom views with orientation, the file chooser, and the
 * back key with its second-press exit. A new share Intent reaching the running app and
 * notifications cleared on destroy are checked too. Each test starts from AppHarness's fresh
 * state, and most of them from launchLoaded.
 */
package com.company.h5container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;

import com.company.pdf.PDFViewActivity;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class LinksTest extends AppHarness {
    /** The page opens url in a new window: the WebView asks for one, and the link is loaded in it. */
    private void openInNewWindow(String url) {
        // Acts out window.open. The chrome client receives a message that carries a
        // WebViewTransport, and the app must put a new WebView into it before the message is sent.
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        page().getWebChromeClient().onCreateWindow(webView(), false, true, message);
        WebView window = transport.getWebView();
        // The new window's client must claim the URL. Where the link then goes depends on the URL,
        // as each test checks.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url));
    }

    private WebView popup() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Popups are added to the content frame after the page, so the last child is the newest
        // one.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void pdfLinkDownloadsTheDocumentIntoTheViewerAndRetriesAfterAFailure() throws Exception {
        launchLoaded();
        // A .pdf link must not load in the popup. It must start PDFViewActivity, with the folder
        // to save into passed as pdfTargetPath.
        openInNewWindow("http://h5.schoolhub.example/docs/guide.pdf");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), open.getComponent().getClassName());
        File pdf = new File(activity.getExternalFilesDir(null), "pdf/guide.pdf");
        assertEquals(pdf.getParent(), open.getStringExtra("pdfTargetPath"));

        // With the backend stopped, the viewer's download fails and must show the retry dialog and
        // an Error toast. The backend is started again before retry is clicked.
        backend.stop();
        ActivityController<PDFViewActivity> viewer = Robolectric.buildActivity(PDFViewActivity.class, open).setup();
        // The dialog must show exactly these two texts, each followed by dialogText's bar.
        await("the retry dialog", () -> dialogText().equals("下载失败|点击重试|"));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        startBackend();
        click("点击重试");
        ViewGroup content = viewer.get().findViewById(android.R.id.content);
        await("the viewer", () -> content.getChildAt(0) instanceof PDFViewPager);
        // The downloaded file must match the backend's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(data.resolve("files/docs/guide.pdf")), Files.readAllBytes(pdf.toPath()));
        viewer.destroy();
    }

    @Test
    public void largePdfDownloadShowsItsProgressToTheEnd() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(data.resolve("files/docs/big.pdf").toFile(), "rw")) {
            // Pads the copied document with zero bytes to 22,000,000. Only the per-test copy
            // changes; the source stub stays as it is.
            big.setLength(22_000_000);
        }
        launchLoaded();
        openInNewWindow("http://h5.schoolhub.example/docs/big.pdf");
        ActivityController<PDFViewActivity> viewer = Robolectric.buildActivity(PDFViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The progress bar is found by position: the first child of the first child of the
        // dialog's content frame.
        ProgressBar bar = (ProgressBar) ((ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ViewGroup content = viewer.get().findViewById(android.R.id.content);
        await("the viewer", () -> content.getChildAt(0) instanceof PDFViewPager);
        // By the time the viewer shows the PDF, the bar must have reached 100, so progress was
        // reported up to the end.
        assertEquals(100, bar.getProgress());
        viewer.destroy();
    }

    @Test
    public void plainLinkOpensThePopupPageAndBackClosesIt() throws Exception {
        launchLoaded();
        openInNewWindow("https://news.example/item?id=1");
        // Other links are URL-encoded into the url parameter of the bundled window_open.html,
        // which the next check shows holds an iframe.
        assertEquals("file:///android_asset/window_open.html?url=https%3A%2F%2Fnews.example%2Fitem%3Fid%3D1",
                shadowOf(popup()).getLastLoadedUrl());
        assertTrue(new String(activity.getAssets().open("window_open.html").readAllBytes()).contains("iframe"));
        WebView popup = popup();
        WebChromeClient chrome = shadowOf(popup).getWebChromeClient();
        View player = new View(activity);
        // A full-screen view shown from the popup must be attached and visible. After it is
        // hidden, back must close the popup without finishing the activity.
        chrome.onShowCustomView(player, () -> { });
        assertEquals(View.VISIBLE, ((View) player.getParent()).getVisibility());
        chrome.onHideCustomView();
        activity.onBackPressed();
        assertNull(popup.getParent());
        assertFalse(activity.isFinishing());

        // The second popup is closed by the page itself through onCloseWindow, which must also
        // detach it.
        openInNewWindow("https://news.example/item?id=2");
        popup = popup();
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertNull(popup.getParent());
        activity.onBackPressed();
    }

    @Test
    public void videoLinkPlaysFullScreenInLandscapeThenPortrait() throws Exception {
        launchLoaded();
        openInNewWindow("https://media.example/clip.mp4");
        WebView popup = popup();
        // A .mp4 link gets the bundled video.html with the encoded URL instead.
        assertEquals("file:///android_asset/video.html?url=https%3A%2F%2Fmedia.example%2Fclip.mp4", shadowOf(popup).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(popup).getWebChromeClient();
        View player = new View(activity);
        chrome.onShowCustomView(player, () -> { });
        // Full screen forces landscape. Hiding it returns to portrait and detaches the player
        // view.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, ((View) player.getParent()).getVisibility());
        chrome.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(player.getParent());
    }

    @Test
    public void fileChooserHandsThePickedFilesOrNoneToThePage() throws Exception {
        launchLoaded();
        // A one-element array lets the lambda store the answer; the page sees null when it gets no
        // files.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        page().getWebChromeClient().onShowFileChooser(webView(), callback, accepting("image/*"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must be an ACTION_OPEN_DOCUMENT Intent that carries the accept type as its
        // type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received[0]);

        page().getWebChromeClient().onShowFileChooser(webView(), callback, accepting("application/pdf"));
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", pick.getType());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
        // received[0] still held the photo from the first pick, so null proves the canceled pick
        // still called back.
        assertNull(received[0]);
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        // Only getMode and getAcceptTypes carry meaning. createIntent returns null, so the app
        // must build its own picker Intent.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void backBeforeAnyPageAsksForASecondPress() {
        launch();
        // Before any page has loaded, the first back press returns false and only shows the toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackButOnEmptyDetailAsksForASecondPress() throws Exception {
        launchLoaded();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        String start = page().getLastLoadedUrl();
        // Two history entries are pushed so the WebView can go back; the back key must then call
        // goBack exactly once.
        page().pushEntryToHistory(start);
        page().pushEntryToHistory(start + "#/list");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page().getGoBackInvocations());
        // On the #/emptyDetail route, back must not go back, so goBack stays at 1. The first press
        // shows the toast, and the second exits the process.
        webView().loadUrl(start + "#/emptyDetail");
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page().getGoBackInvocations());
        assertTrue(exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
    }

    @Test
    public void shareIntentReachingTheRunningAppShowsTheSharedApp() throws Exception {
        launchLoaded();
        // newIntent delivers the Intent to the running activity. A code of share must call
        // showBriveVelShareApp with appid, userdata and true.
        controller.newIntent(new Intent().putExtra("code", "share").putExtra("appid", "app9").putExtra("userdata", "u9"));
        assertEquals("javascript:showBriveVelShareApp('app9','u9','true')", lastJs());
    }

    @Test
    public void closingTheAppClearsItsNotifications() throws Exception {
        launchLoaded();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // A notification posted on channel 1 must be gone once the activity is destroyed.
        notifications.notify(1, new NotificationCompat.Builder(activity, "1").setSmallIcon(R.mipmap.ic_launcher).build());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
