/*
 * Checks a start with the backend's default data. Every bridge is registered, and the WebView
 * loads the h5 folder's index.html with lang=zh-hans. The splash is closed, and the downloaded
 * app.js equals the served one.
 */
package com.company.h5container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends AppHarness {
    @Test
    public void upToDateStartShowsSplashThenLoadsTheDownloadedBundle() throws Exception {
        startBackend();
        launch();
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        for (String name : BRIDGES) {
            assertNotNull(name, bridge(name));
        }
        File h5 = new File(activity.getExternalFilesDir(null), "h5");
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        assertEquals("file:///" + h5.getAbsolutePath() + "/index.html?lang=zh-hans", page().getLastLoadedUrl());
        assertFalse(splash.isShowing());
        // Exactly two dialogs, so an extra one such as an update or retry dialog fails the test.
        assertEquals("the splash, then the progress dialog", 2, ShadowDialog.getShownDialogs().size());
        assertEquals(new String(Files.readAllBytes(data.resolve("files/app.js"))),
                new String(Files.readAllBytes(new File(h5, "app.js").toPath())));
    }
}
