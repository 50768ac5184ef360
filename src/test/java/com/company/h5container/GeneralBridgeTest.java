/*
 * Drives the GeneralBridge JavaScript interface of a loaded MainActivity and checks what each call
 * does to the app. It covers the locale and saved language, the camera permission and QR scan
 * round trip, process exit, and which activity a game launch starts. The scan test also runs
 * CaptureActivity on Robolectric's camera shadow and feeds it preview frames built by frame().
 */
package com.company.h5container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.company.general.LanguageManager;
import com.company.h5container.webview.bridge.BridgeGeneral;
import com.company.qrcode.QRCodeUtil;
import com.company.zxinglibrary.android.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

public class GeneralBridgeTest extends AppHarness {
    private BridgeGeneral general() {
        return (BridgeGeneral) bridge("GeneralBridge");
    }

    @Test
    public void changeLanguageSetsTheLocaleAndTheNextStartUsesIt() throws Exception {
        launchLoaded();
        general().changeLanguage("en");
        assertEquals(Locale.US, activity.getResources().getConfiguration().getLocales().get(0));
        assertEquals("en", activity.getSharedPreferences("SP", Activity.MODE_PRIVATE).getString("language", null));
        assertEquals("en", LanguageManager.getLanguage());

        // The activity is torn down and a new one launched without a fresh state, so the saved
        // language must carry over into the next start's page URL.
        controller.pause().stop().destroy();
        launch();
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        assertTrue(page().getLastLoadedUrl().endsWith("/index.html?lang=en"));
    }

    @Test
    public void openQRCodeAsksForTheCameraThenScansAndHandsTheTextToThePage() throws Exception {
        launchLoaded();
        // openQRCode must first request CAMERA and start nothing but the system permission screen.
        // The null peek proves that no scanner was started yet.
        general().openQRCode();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        assertEquals(null, shadow.peekNextStartedActivityForResult());

        // The grant is recorded in the shadow first, so any later check of the permission sees it
        // as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(QRCodeUtil.CAMERA_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After a granted result, the bridge must start CaptureActivity for a result. Its Intent
        // is reused below to deliver the answer.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        // Read by reflection: setup has already resumed the activity, so onResume has opened this
        // camera.
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An empty frame must leave the scanner running; the next frame shows the code and must
        // finish it with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        assertFalse(capture.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("room 42", size.width, size.height));
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());

        // The scanner's result Intent is delivered against the same scan Intent, and the page must
        // receive the text through qrScanCallback.
        shadow.receiveResult(scan, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        assertEquals("javascript:qrScanCallback('room 42')", lastJs());
    }

    /** A camera preview frame (NV21) that shows the QR code of text, or an empty scene. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 layout: width*height luma bytes, then half as many chroma bytes. Example: 640x480
        // gives 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // Chroma is filled with the neutral 128 and luma with 255 (white); the decoder reads only
        // the luma plane.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        if (text != null) {
            // Draws the code as a height-by-height square in the top-left corner, which fits only
            // when width is at least height.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < height; x++) {
                    if (code.get(x, y)) {
                        // Dark modules become luma 0, black on the white background.
                        frame[y * width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void exitAppEndsTheProcess() throws Exception {
        launchLoaded();
        // exits blocks System.exit and reports whether exitApp tried to call it.
        assertTrue(exits(general()::exitApp));
    }

    @Test
    public void wxRunAppGameStartsTheGameWithItsExtrasOrTheInstalledGameApp() throws Exception {
        launchLoaded();
        // With no game app installed, the game must start in this app's own SDLActivity. The URL,
        // id and fourth argument go in as the appurl, appid and userdata extras.
        general().wxRunAppGame("app7", "https://game.example/play", "{}", "user-1");
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), game.getComponent().getPackageName());
        assertEquals("https://game.example/play", game.getStringExtra("appurl"));
        assertEquals("app7", game.getStringExtra("appid"));
        assertEquals("user-1", game.getStringExtra("userdata"));

        // Once net.example.vr is installed, the same call must start an activity in that package.
        // After the package is deleted, it must return to the app's own SDLActivity.
        installApp("net.example.vr");
        general().wxRunAppGame("app7", "https://game.example/play", "{}", "user-1");
        game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("net.example.vr", game.getComponent().getPackageName());

        shadowOf(activity.getPackageManager()).deletePackage("net.example.vr");
        general().wxRunAppGame("app7", "https://game.example/play", "{}", "user-1");
        game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), game.getComponent().getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
