/*
 * Opens the CaptureActivity scan screen for a result, asking for camera permission first when it
 * is not held. open stores the caller in the static activity field; if requestCamera has to ask,
 * the host must forward its onRequestPermissionsResult here, which then starts the scan from that
 * stored activity, so open must run before that callback. The scan result reaches the host's
 * onActivityResult under QRCODE_REQUEST_CODE.
 */
package com.company.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.company.zxinglibrary.android.CaptureActivity;

public class QRCodeUtil {
    public static final int QRCODE_REQUEST_CODE = 1111;
    public static final int CAMERA_REQUEST_CODE = 103;
    /**
     * Shared by open and the permission callback; each call to open replaces it.
     */
    public static Activity activity;

    public static void open(Activity a){
        activity = a;
        if(requestCamera(activity)){
            Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
            activity.startActivityForResult(openCameraIntent, QRCODE_REQUEST_CODE);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true; false means a request
     * dialog is showing and the answer arrives later under CAMERA_REQUEST_CODE.
     */
    public static boolean requestCamera(Activity ac) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ac.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ac.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            Log.e("XXX", "requestcode=103 1");
            // An empty array arrives when the request was interrupted; in that case nothing is
            // launched.
            if (grantResults.length <= 0)
                return;
            Log.e("XXX", "requestcode=103 2");
            // Only the first entry is read because only CAMERA was requested.
            int grant = grantResults[0];
            if (grant == PackageManager.PERMISSION_DENIED) {
                Log.e("XXX", "Camera Permission error");
                return;
            }
            Log.v("XXX", "garreTix init success");
            Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
            activity.startActivityForResult(openCameraIntent, QRCODE_REQUEST_CODE);
        }
    }
}
