/*
 * Shows a full-screen dialog that holds a thin horizontal progress bar for download progress. The
 * constructor builds the bar and forces it out of indeterminate mode by reflection on ProgressBar
 * fields. It then wraps the bar in a LinearLayout and shows the dialog at once, so it needs a
 * context that can host a dialog. Callers push percentages through setProgress and close the
 * dialog through the public dialog field.
 */
package com.company.general;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DownloadProgressDialog {
    public Context context;
    public Dialog dialog;
    private ProgressBar progressBar;

    public DownloadProgressDialog(Context context) {
        this.context = context;
        initDialog();
    }

    private void initDialog() {
        // The bar spans the screen width, is 5 pixels tall and is pinned to the top of the layout.
        LayoutParams progressBarLayoutParams = new LayoutParams(ApkInstallUtil.getScreenWidth(context), 5);
        progressBarLayoutParams.gravity = Gravity.TOP;
        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(progressBarLayoutParams);
        // Sets to false the first of these fields found in the ProgressBar class hierarchy, before
        // the setters below run.
        setFieldValue(progressBar, new String[]{"mIndeterminate", "mIndeterminateOnly", "mOnlyIndeterminate"}, Boolean.FALSE);
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(context.getResources().getDrawable(android.R.drawable.progress_horizontal));
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        progressBar.setMinimumHeight(5);
        // Progress is a percentage from 0 to 100, matching the values MainActivity computes.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Replaces the system progress drawable set a few lines above, so this app drawable is the
        // one shown.
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));

        dialog = new Dialog(context, R.style.dialog);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(progressBar);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(ApkInstallUtil.getScreenWidth(context), ApkInstallUtil.getScreenHeight(context)));

        dialog.show();
    }

    /**
     * Expects a value within 0..100; ProgressBar clamps values outside its range.
     */
    public final void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Tries the first three names in order and sets the first field found, so fieldNames must hold
     * at least three entries; if none exists, the exception names the third, last-tried field.
     */
    private static void setFieldValue(Object object, String[] fieldNames, Object value) {
        Field valueField = null;
        String valueFieldName = null;
        for (int i = 0; i < 3; i++) {
            valueFieldName = fieldNames[i];
            valueField = getField(object, valueFieldName);
            if (valueField != null) {
                break;
            }
        }
        if (valueField != null) {
            makeAccessible(valueField);
            try {
                valueField.set(object, value);
            } catch (IllegalAccessException e) {
                Log.e("setFieldValue", "", e);
            }
        } else {
            throw new IllegalArgumentException("Could not find field [" + valueFieldName + "] on target [" + object + "]");
        }
    }

    private static Field getField(Object object, String name) {
        return findField(object.getClass(), name);
    }

    /**
     * Walks from clazz up through its superclasses, stopping before Object, and returns the first
     * declared field of that name at any visibility, or null.
     */
    private static Field findField(Class clazz, String name) {
        Class searchType = clazz;
        while (Object.class != searchType) {
            try {
                return searchType.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                searchType = searchType.getSuperclass();
            }
        }
        return null;
    }

    private static void makeAccessible(Field field) {
        // Only non-public fields, or public fields in non-public classes, need setAccessible
        // before Field.set can write them.
        if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
            field.setAccessible(true);
        }
    }
}
