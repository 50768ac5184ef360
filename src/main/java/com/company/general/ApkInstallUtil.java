/*
 * Helpers that launch the system package installer on an APK, plus small size and screen utilities
 * used by the dialog code. Installation builds an ACTION_VIEW intent for the APK type. On Android
 * 7.0 and later that intent carries a FileProvider content URI instead of a file URI, and the code
 * then starts an activity that resolves it. getApkFile and ensureParentDirs turn a slash-separated
 * path into a File whose parent directories are created one level at a time. formatSize renders
 * byte counts in megabytes, and the screen methods report pixel dimensions.
 */
package com.company.general;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public final class ApkInstallUtil {
    /**
     * Passed to startActivityForResult by tryInstallApk when the context is an Activity, so that
     * activity's onActivityResult can recognise the installer's return.
     */
    public static final int REQUEST_CODE_INSTALL = 999;
    public static final long BYTE = 1L;
    public static final long KB = 1024L;
    /**
     * 1024 * 1024; formatSize divides by this to express bytes as megabytes.
     */
    public static final long MB = 1048576L;
    /**
     * Always two decimal places; DecimalFormat uses the default locale's decimal separator.
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.00");

    private static void installApk(Activity activity, Uri uri) {
        // On Android 8.0 and later the app must be allowed to request installs; the request is
        // asynchronous, and the code below continues without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 18);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From Android 7.0, file URIs may not be handed to other apps, so the path is rebuilt
            // as a content URI under this fixed provider authority; getApkFile also creates any
            // missing parent directories as a side effect.
            uri = FileProvider.getUriForFile(activity, "com.company.general.provider", getApkFile(uri.getPath()));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Grants read and write access on the URI to every activity that can handle the intent, so
        // whichever installer the system picks can open the content URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    private static void requestInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 18);
        }
    }

    public static File getApkFile(String path) {
        File file = ensureParentDirs(path);
        // Keeps the leading slash, e.g. '/data/apk/app.apk' gives '/app.apk'; File(parent, child)
        // then joins it under the parent directory.
        String fileName = path.substring(path.lastIndexOf("/"), path.length());
        return new File(file, fileName);
    }

    /**
     * Creates each ancestor directory of path in turn and returns the deepest one. For example,
     * '/sdcard/apk/app.apk' splits into '', 'sdcard', 'apk' and 'app.apk'; the last part is
     * skipped and empty parts are ignored. '/sdcard' and then '/sdcard/apk' are created if absent,
     * and '/sdcard/apk' is returned. A path with no directory part returns null, and because every
     * segment is prefixed with '/', a relative path is treated as rooted at '/'.
     */
    private static File ensureParentDirs(String path) {
        String[] parts = path.split("/");
        int len = parts.length;
        StringBuilder parentPathBuff = new StringBuilder("");
        File parentDir = null;
        for (int i = 0; i < len - 1; i++) {
            if ("".equals(parts[i])) {
                continue;
            }
            parentPathBuff.append("/");
            parentPathBuff.append(parts[i]);
            parentDir = new File(parentPathBuff.toString());
            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
        }
        return parentDir;
    }

    /**
     * Example: 1572864 bytes / 1048576 = 1.5, formatted as '1.50', with no unit suffix added.
     */
    public static String formatSize(long bytes) {
        return SIZE_FORMAT.format(((double) bytes) / MB);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display, as reported by the window manager.
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        // Reads the height from the resources' display metrics, not from the window manager used
        // for the width.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Returns an ACTION_VIEW intent for the APK, or null if building it throws, for example when
     * FileProvider has no configured path covering the file; the provider authority is packageName
     * plus '.provider'.
     */
    private static Intent buildInstallIntent(Context context, File file, String packageName) {
        try {
            // 创建intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets tryInstallApk start the intent from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, packageName + ".provider", file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            return intent;
        } catch (Exception e) {
            Log.e("getInstallAppIntent", "获取安装的意图失败！", e);
        }
        return null;
    }

    /**
     * Returns true only if at least one activity resolves the install intent and starting it does
     * not throw; any exception on the way is logged and yields false.
     */
    public static boolean tryInstallApk(Context context, File file, String packageName) {
        boolean result = false;
        try {
            Intent intent = buildInstallIntent(context, file, packageName);
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_CODE_INSTALL);
                } else {
                    context.startActivity(intent);
                }
                result = true;
            }
        } catch (Exception e) {
            Log.e("getInstallAppIntent", "使用系统的意图进行apk安装失败！");
        }
        return result;
    }
}
