/*
 * Bridges native code to Android camera permission handling and to frame delivery.
 * requestPermissions answers a native request identified by a pointer. It either reports straight
 * back through onPermissionCallback or hands the request to a PermissionFragment, whose callback
 * reports later. InputFrameHandler forwards each InputFrame to native code along with a pointer
 * that can be swapped under a lock.
 */
package cn.garretix.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class CameraDeviceUtil {
    @TargetApi(23)
    public static void requestPermissions(final long src_ptr) {
        // Runtime permissions and checkSelfPermission start at API 23. Older devices report result
        // 0 at once, the same value sent when the permission is already held.
        if (Build.VERSION.SDK_INT < 23) {
            CameraDeviceUtil.onPermissionCallback(src_ptr, 0, "");
            return;
        }
        WeakReference<Activity> hd = GarreTix.getInitializeActivity();
        final Activity activity = hd.get();
        if (activity == null) {
            // The activity comes from a weak reference and may already be collected; then result 2
            // with "ContextMiss" is reported and no request is made.
            CameraDeviceUtil.onPermissionCallback(src_ptr, 2, "ContextMiss");
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // Only CAMERA is checked, so the list holds zero or one entry, and empty means there is
        // nothing to ask for.
        if (permissions.size() == 0) {
            CameraDeviceUtil.onPermissionCallback(src_ptr, 0, "");
            return;
        }
        String[] permissionsVal = new String[permissions.size()];
        permissions.toArray(permissionsVal);
        PermissionFragment.PermissionCallback cb = new PermissionFragment.PermissionCallback() {
            public void callback(long ptr, int result, String message) {
                // Forwards the pointer the fragment hands back rather than the src_ptr captured in
                // this method.
                CameraDeviceUtil.onPermissionCallback(ptr, result, message);
            }
        };
        FragmentManager fm = activity.getFragmentManager();
        PermissionFragment df = PermissionFragment.newInstance(src_ptr, permissionsVal, cb, fm);
        FragmentTransaction ft = fm.beginTransaction();
        // Container id 0 adds the fragment without a view. commit is asynchronous, so the request
        // starts after this method returns.
        ft.add(0, df);
        ft.commit();
    }
    private static native void onPermissionCallback(long src_ptr, int result, String message);
    
    static class InputFrameHandler implements FunctorOfVoidFromInputFrame {
        private long rawPointer = 0;
        private final Object lock = new Object();
        public void setRawPointer(long val) {
            synchronized (lock) {
                rawPointer = val;
            }
        }
        @Override
        public void invoke(final InputFrame v) {
            // Holding the same lock as setRawPointer means a pointer change waits until any
            // running nativeInvoke has finished with the old pointer.
            synchronized (lock) {
                nativeInvoke(rawPointer, v);
            }
        }
        private static native void nativeInvoke(long rawPointer, InputFrame v);
        private InputFrameHandler() {
        }
    }
}
