package com.company.h5container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends AppHarness {
    @Test
    public void upToDateStartShowsSplashThenLoadsTheDownloadedBundle() throws Exception {
        startBackend();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (String name : new String[]{"GeneralBridge", "WeChatShareBridge", "WeChatLoginBridge", "QQShareBridge", "QQLoginBridge"}) {
            assertNotNull(name, bridge(name));
        }
        File h5 = new File(activity.getExternalFilesDir(null), "h5");
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        assertEquals("file:///" + h5.getAbsolutePath() + "/index.html?lang=zh-hans", page().getLastLoadedUrl());
        assertEquals(new String(Files.readAllBytes(data.resolve("files/app.js"))),
                new String(Files.readAllBytes(new File(h5, "app.js").toPath())));
    }
}
