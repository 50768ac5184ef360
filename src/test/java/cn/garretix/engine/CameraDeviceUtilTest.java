/*
 * Checks CameraDeviceUtil's permission path and frame handler through what the engine side prints.
 * Before each test, System.out is swapped for an in-memory stream, an activity is built and
 * GarreTix is initialized with it; after each test the real stream is restored. Each assertion
 * compares the whole printed text. A permission that is already granted must be answered at once
 * with result 0 and an empty message. A request that the user denies must go through the system
 * permission activity and come back with result 1 and the denied permission's name.
 */
package cn.garretix.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.garretix.InputFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The engine's side prints on System.out what CameraDeviceUtil hands it. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceUtilTest {
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private Activity activity;

    @Before
    public void initializeEngine() {
        // Autoflush is on, so printed text is in the buffer whenever a test reads it.
        System.setOut(new PrintStream(engine, true));
        activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        GarreTix.initialize(activity);
    }

    @After
    public void restoreOut() {
        // Puts the real stream back, so later tests print normally.
        System.setOut(out);
    }

    @Test
    public void grantedCameraIsAnsweredAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraDeviceUtil.requestPermissions(7);
        assertEquals("garretix: permission ptr=7 result=0 message=", engine.toString().trim());
    }

    @Test
    public void cameraIsRequestedAndTheUsersAnswerReachesTheEngine() {
        CameraDeviceUtil.requestPermissions(8);
        // Runs work queued on the main looper, so the permission request has started before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds the answer the system permission screen returns, under the platform's extra keys.
        // CAMERA is denied, so the expected line has result=1 and the permission name as its
        // message.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        assertEquals("garretix: permission ptr=8 result=1 message=" + Manifest.permission.CAMERA, engine.toString().trim());
    }

    @Test
    public void inputFrameHandlerHandsFramesToTheEngine() {
        // Built by reflection. The pointer 5 set next must come back unchanged in the printed
        // line, and a non-null frame prints as "present".
        CameraDeviceUtil.InputFrameHandler handler = ReflectionHelpers.callConstructor(CameraDeviceUtil.InputFrameHandler.class);
        handler.setRawPointer(5);
        handler.invoke(new InputFrame());
        assertEquals("garretix: frame ptr=5 frame=present", engine.toString().trim());
    }
}
