/*
 * The permission callback gets back the ptr it was made with. A result array shorter than the
 * permissions counts the missing ones as denied. An empty permission answer gives 1 with
 * "Cancelled".
 */
package cn.garretix.engine;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the AR engine's permission fragment (the engine is not rebuilt). Once added it
 * requests the permissions, answers 0 with "" when all are granted, else 1 with the denied ones,
 * and removes itself.
 */
public class PermissionFragment extends Fragment {
    private static final int REQUEST_CODE = 0x6a7;

    public interface PermissionCallback {
        void callback(long ptr, int result, String message);
    }

    private long ptr;
    private String[] permissions;
    private PermissionCallback callback;
    private FragmentManager fragmentManager;

    public static PermissionFragment newInstance(long ptr, String[] permissions, PermissionCallback callback,
                                                 FragmentManager fragmentManager) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.ptr = ptr;
        fragment.permissions = permissions;
        fragment.callback = callback;
        fragment.fragmentManager = fragmentManager;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        StringBuilder denied = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.append(denied.length() == 0 ? "" : ",").append(permissions[i]);
            }
        }
        if (permissions.length == 0) {
            denied.append("Cancelled");
        }
        callback.callback(ptr, denied.length() == 0 ? 0 : 1, denied.toString());
        fragmentManager.beginTransaction().remove(this).commit();
    }
}
