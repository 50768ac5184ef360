/*
 * Base class for app-level tests that run MainActivity under Robolectric against a local backend.
 * Before each test, freshProcess clears the share and login bridge singletons, the BridgeManager
 * entry list and its callback flags. It then copies the directory named by the backend.data system
 * property into a new temporary directory. Tests may edit that copy, as serverVersion does, before
 * startBackend serves it. launch builds the activity, and launchLoaded also starts the backend and
 * waits for the first page load. The other helpers reach into the WebView, its JavaScript bridges
 * and the latest dialog, and several of them idle the main looper so that posted work has run.
 */
package com.company.h5container;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.company.h5container.webview.bridge.BridgeManager;
import com.company.qq.BridgeQQLogin;
import com.company.qq.BridgeQQShare;
import com.company.wechat.BridgeWeChatLogin;
import com.company.wechat.BridgeWeChatShare;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.Backend;

/**
 * Runs the app as a fresh process would: the app's singletons are cleared, the backend stand-in
 * serves a copy of stubs/data that a test may change, and MainActivity starts as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Names under which bridge(name) looks up the page's JavaScript interfaces.
     */
    protected static final String[] BRIDGES = {"GeneralBridge", "WeChatShareBridge", "WeChatLoginBridge", "QQShareBridge", "QQLoginBridge"};
    protected Path data;
    protected Backend backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() throws IOException {
        // Each of these bridge classes keeps its singleton in a static field named instance.
        // Nulling it keeps one test's instance from reaching the next.
        for (Class<?> bridge : new Class<?>[]{BridgeWeChatShare.class, BridgeWeChatLogin.class, BridgeQQShare.class, BridgeQQLogin.class}) {
            ReflectionHelpers.setStaticField(bridge, "instance", null);
        }
        ((List<?>) ReflectionHelpers.getStaticField(BridgeManager.class, "entries")).clear();
        BridgeManager.WeChatLoginCallback.resetLoggedIn();
        BridgeManager.WeChatLoginCallback.resetBound();
        BridgeManager.QqLoginCallback.resetLoggedIn();
        BridgeManager.QqLoginCallback.resetBound();
        BridgeManager.WeChatShareCallback.resetReceived();
        BridgeManager.QqShareCallback.resetReceived();
        // The data folder must not exist yet. Files.walk yields the source itself first, and its
        // empty relative path copies it as data itself. Parents come before their children, so
        // each target folder exists before files are copied into it.
        data = Files.createTempDirectory("backend").resolve("data");
        Path source = Paths.get(System.getProperty("backend.data"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Copying a directory creates only an empty one, so the tree is rebuilt entry by
                // entry. toString makes the relative path resolvable against the target's file
                // system.
                Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    protected void startBackend() throws Exception {
        // The keystore path comes from the backend.keystore system property, so the test run must
        // set both properties.
        backend = Backend.start(data, Paths.get(System.getProperty("backend.keystore")));
    }

    protected void serverVersion(String versionName, int mandatory) throws IOException {
        // Edits the file with two regular expressions. They match only "versionName": "..." and
        // "mandatory": followed by one digit, with that exact spacing; otherwise the file is
        // written back unchanged. Example: serverVersion("2.0", 1) turns "mandatory": 0 into
        // "mandatory": 1.
        String json = new String(Files.readAllBytes(data.resolve("version.json")));
        json = json.replaceFirst("\"versionName\": \"[^\"]*\"", "\"versionName\": \"" + versionName + "\"")
                .replaceFirst("\"mandatory\": \\d", "\"mandatory\": " + mandatory);
        Files.write(data.resolve("version.json"), json.getBytes());
    }

    protected MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Installs another app, as far as the package manager can tell. */
    protected void installApp(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // Registers only a PackageInfo carrying the package name; no components come with it.
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /** Starts the app against an up-to-date backend and waits until the page is loaded. */
    protected MainActivity launchLoaded() throws Exception {
        startBackend();
        launch();
        // The page counts as loaded once the WebView has been asked to load any URL.
        await("the bundle", () -> page().getLastLoadedUrl() != null);
        return activity;
    }

    /** The user leaves for another app and comes back. */
    protected void returnToApp() {
        // Pauses and resumes without stopping, then idles the looper so that work posted during
        // onResume has run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and tells whether it ended the process (System.exit is stopped here). */
    @SuppressWarnings("removal")
    protected static boolean exits(Runnable action) {
        // The previous manager is restored in the finally block, whatever the action does.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
                // Runtime.exit checks a permission named exitVM.<status>, so rejecting that name
                // makes System.exit throw instead of ending the test JVM. Every other check
                // passes.
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException("exit");
                }
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            // Any SecurityException that reaches this point counts as an exit.
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Lets the main looper run until the condition holds, as the background work reports in. */
    protected static void await(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds from now. The condition is checked after each idle, so a
        // condition that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws, so a timeout ends the loop here.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Short sleeps give background threads time to post their results, which the next
                // idle then runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected WebView webView() {
        // The page WebView must be the first child of the content frame; popups are added after
        // it.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected ShadowWebView page() {
        return shadowOf(webView());
    }

    protected Object bridge(String name) {
        return page().getJavascriptInterface(name);
    }

    protected String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that JavaScript posted to the main looper has been evaluated. Returns
        // only the latest script, or null if there is none.
        return page().getLastEvaluatedJavascript();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the latest dialog's views, in order. */
    protected static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Starts from the window's decor view, so the title and buttons are collected along with
        // the message.
        collect(dialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Clicks the view of the latest dialog whose text is the given one. */
    protected static void click(String label) {
        // Depth-first search: the first TextView whose text equals the label wins, and buttons
        // count because they are TextViews.
        View view = find(dialog().getWindow().getDecorView(), label);
        if (view == null) {
            fail("no " + label + " in " + dialogText());
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        // contentEquals compares against the CharSequence, which may be styled, without converting
        // it to a String.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The ViewGroup test sits in the loop condition, so a leaf view skips the loop and returns
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view is skipped together with its whole subtree, so only what is shown
        // is joined.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is followed by a bar. Example: a message A and a button B give "A|B|".
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
