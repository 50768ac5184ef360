/*
 * Drives the app's start-up update checks against the backend and checks the user's side of each
 * path. A newer version with the flag 0 offers Cancel and Update now; flag 1 hides Cancel. A check
 * that cannot reach the server, or gets a bad answer, shows a retry dialog. A bundle download that
 * fails shows another retry dialog, whose text starts with "title|". Tests change the served data
 * before startBackend, or start it late, to cause each case.
 */
package com.company.h5container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;

import com.company.general.ApkInstallUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppHarness {
    /**
     * The MIME type shared by the install intent the app must send and the installer's intent
     * filter set up below.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Test
    public void newerVersionUpdatesNowResumingThePartialApkAndAsksToInstallIt() throws Exception {
        // The second argument is 0 in the optional-update tests and 1 in the mandatory one.
        serverVersion("1.2.0", 0);
        startBackend();
        byte[] apk = Files.readAllBytes(data.resolve("files/apk/brivevel.apk"));
        launch();
        File partial = new File(activity.getExternalFilesDir(null), "apk/brivevel1.2.0.apk");
        partial.getParentFile().mkdirs();
        // The first 10 bytes of the served APK are put where the app keeps the 1.2.0 download, as
        // a partial file. The check at 125 only proves the final file equals the served one,
        // whether or not the app resumed from byte 10.
        Files.write(partial.toPath(), java.util.Arrays.copyOf(apk, 10));
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(APK_TYPE);
        // Registers an installer activity with an ACTION_VIEW filter for the APK type, so the
        // app's install intent resolves to an activity under Robolectric.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);

        await("the update dialog", () -> dialogText().startsWith("Version: 1.2.0"));
        // The expected dialog texts are joined and ended by "|": version, size, the two
        // release-note lines, then the Cancel and Update now buttons in that order.
        assertEquals("Version: 1.2.0|Size: 0.00MB|Faster start\nNew scanner|Cancel|Update now|", dialogText());
        click("Update now");
        await("the install request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The APK reaches the installer through a content URI under the net.brivevel.provider
        // authority, not as a file path.
        assertEquals("content://net.brivevel.provider/apk/brivevel1.2.0.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(partial.toPath()));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Download complete", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        // Calls the shared install helper directly on the same file, which must start an APK-typed
        // activity from the application context.
        assertTrue(ApkInstallUtil.tryInstallApk(activity.getApplicationContext(), partial, "net.brivevel"));
        assertEquals(APK_TYPE, shadowOf(activity.getApplication()).getNextStartedActivity().getType());
    }

    @Test
    public void cancellingAnOptionalUpdateGoesOnToTheBundle() throws Exception {
        serverVersion("1.1.10", 0);
        startBackend();
        launch();
        await("the update dialog", () -> dialogText().startsWith("Version: 1.1.10"));
        click("Cancel");
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        assertTrue(page().getLastLoadedUrl().endsWith("/h5/index.html?lang=zh-hans"));
    }

    @Test
    public void mandatoryUpdateHidesCancelAndTwoBackPressesLeave() throws Exception {
        serverVersion("2.0", 1);
        startBackend();
        launch();
        await("the update dialog", () -> dialogText().startsWith("Version: 2.0"));
        assertEquals(View.GONE, dialog().findViewById(R.id.cancel_update_button).getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns with a toast and keeps the mandatory dialog up; the
        // second finishes the activity.
        dialog().dispatchKeyEvent(back);
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCheckWithoutServerToastsAndRetryChecksAgain() throws Exception {
        // No backend is running yet, so the update check fails.
        launch();
        await("the retry dialog", () -> dialogText().equals("更新失败|点击重试|"));
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
        // Starting the backend only now makes the retry's fresh check succeed and go on to the
        // bundle.
        startBackend();
        click("点击重试");
        await("the bundle", () -> page().getLastLoadedUrl() != null);
    }

    @Test
    public void badAnswerFailsTheCheck() throws Exception {
        // An answer with only versionName counts as a failed check: the retry dialog shows and no
        // page loads.
        Files.write(data.resolve("version.json"), "{\"versionName\": \"1.2.0\"}".getBytes());
        startBackend();
        launch();
        await("the retry dialog", () -> dialogText().equals("更新失败|点击重试|"));
        assertNull(page().getLastLoadedUrl());
    }

    @Test
    public void failedBundleDownloadOffersARetryThatDownloadsAgain() throws Exception {
        // Moving version_config.xml aside makes the bundle download fail. It is moved back before
        // the retry, so the second download must fetch everything again.
        File config = data.resolve("files/version_config.xml").toFile();
        File aside = new File(config.getParentFile(), "aside.xml");
        assertTrue(config.renameTo(aside));
        startBackend();
        launch();
        await("the retry dialog", () -> dialogText().endsWith("点击重试|") && dialogText().startsWith("title|"));
        assertTrue(aside.renameTo(config));
        click("点击重试");
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        assertTrue(new File(activity.getExternalFilesDir(null), "h5/app.js").length() > 0);
    }

    @Test
    public void bundleWithAListedFileMissingFails() throws Exception {
        // With app.js gone from the served files the bundle fails to download, and nothing is
        // loaded.
        Files.delete(data.resolve("files/app.js"));
        startBackend();
        launch();
        await("the retry dialog", () -> dialogText().startsWith("title|"));
        assertNull(page().getLastLoadedUrl());
    }
}
