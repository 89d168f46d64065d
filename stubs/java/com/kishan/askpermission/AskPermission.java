// Stand-in for the AskPermission library's request builder (not served by any registry): reports
// held permissions at once, otherwise asks for them through a headless fragment that hands the
// answer to the callback.
package com.kishan.askpermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public class AskPermission {

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private PermissionCallback callback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * This stub drops the error callback, so onShowRationalDialog and onShowSettings are never
         * called. The library calls them when a rationale should be shown or when the user must be
         * sent to the settings.
         */
        public Builder setErrorCallback(ErrorCallback errorCallback) {
            return this;
        }

        public void request(int requestCode) {
            boolean held = true;
            for (String permission : permissions) {
                held &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (held) {
                callback.onPermissionsGranted(requestCode);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = permissions;
            fragment.requestCode = requestCode;
            fragment.callback = callback;
            activity.getFragmentManager().beginTransaction().add(fragment, "askpermission").commitAllowingStateLoss();
        }
    }

    /** Headless fragment that asks once and hands the answer to the callback. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        int requestCode;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null) {
                requestPermissions(permissions, requestCode);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                callback.onPermissionsGranted(requestCode);
            } else {
                callback.onPermissionsDenied(requestCode);
            }
        }
    }
}
