/*
 * Runs the app once against the backend and prints what a user would see, without asserting
 * anything. It prints whether the first shown dialog (the splash) is still up, each bridge's class
 * or its absence, the latest toast, any other visible dialog's text, the downloaded h5 files and
 * the WebView's URL. The wait ends on a loaded page, or on another dialog showing text, so an
 * update or retry dialog ends it too.
 */
package com.company.h5container;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The README's start (mvn test -Dtest=StartApp): the backend stand-in serves stubs/data (or
 * -Dbackend.data), MainActivity is launched as Android would, and what the screen shows is printed.
 */
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        startBackend();
        launch();
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        System.out.println("splash dialog shown at start: " + splash.isShowing());
        await("the first screen", () -> page().getLastLoadedUrl() != null
                || (dialog() != splash && dialog().isShowing() && !dialogText().isEmpty()));
        System.out.println("splash dialog showing now: " + splash.isShowing());
        for (String name : BRIDGES) {
            System.out.println("bridge " + name + ": " + (bridge(name) == null ? "missing" : bridge(name).getClass().getName()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (dialog() != splash && dialog().isShowing()) {
            // Newlines become " / " so a multi-line dialog prints on one line.
            System.out.println("dialog: " + dialogText().replace("\n", " / "));
        }
        File h5 = new File(activity.getExternalFilesDir(null), "h5");
        // list() gives null when no h5 folder was created, and that prints as an empty list.
        System.out.println("h5 bundle files: " + String.join(", ", h5.list() == null ? new String[0] : h5.list()));
        System.out.println("WebView: " + page().getLastLoadedUrl());
    }
}
