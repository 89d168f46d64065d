// Stand-in for the AskPermission library's request builder (not served by any registry): reports
// held permissions at once, otherwise asks for the missing ones through a headless fragment.
package com.kishan.askpermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AskPermission {

    private static final String FRAGMENT_TAG = "com.kishan.askpermission.request";

    private final Activity activity;
    private final String[] permissions;
    private final PermissionCallback callback;
    private final ErrorCallback errorCallback;

    private AskPermission(Builder builder) {
        this.activity = builder.activity;
        this.permissions = builder.permissions;
        this.callback = builder.callback;
        this.errorCallback = builder.errorCallback;
    }

    private void request(final int requestCode) {
        final List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onPermissionsGranted(requestCode);
            }
            return;
        }
        boolean rationale = false;
        for (String permission : missing) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (rationale && errorCallback != null) {
            errorCallback.onShowRationalDialog(new PermissionInterface() {
                @Override
                public void onDialogShown() {
                    ask(missing, requestCode);
                }
            }, requestCode);
        } else {
            ask(missing, requestCode);
        }
    }

    private void ask(List<String> missing, int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray(RequestFragment.ARG_PERMISSIONS, missing.toArray(new String[missing.size()]));
        args.putInt(RequestFragment.ARG_REQUEST_CODE, requestCode);
        RequestFragment fragment = new RequestFragment();
        fragment.setArguments(args);
        fragment.callback = callback;
        fragment.errorCallback = errorCallback;
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private PermissionCallback callback;
        private ErrorCallback errorCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions != null ? permissions : new String[0];
            return this;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public void request(int requestCode) {
            new AskPermission(this).request(requestCode);
        }
    }

    /** Headless fragment that asks once and hands the answer to the callbacks, then removes itself. */
    public static class RequestFragment extends Fragment {
        static final String ARG_PERMISSIONS = "permissions";
        static final String ARG_REQUEST_CODE = "requestCode";

        PermissionCallback callback;
        ErrorCallback errorCallback;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After a re-creation the request is already on screen: don't ask twice.
            if (savedInstanceState == null && getArguments() != null) {
                requestPermissions(getArguments().getStringArray(ARG_PERMISSIONS), getArguments().getInt(ARG_REQUEST_CODE));
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            final Activity activity = getActivity();
            // A re-created fragment has lost its callbacks; the activity may be them.
            PermissionCallback resultCallback = callback;
            if (resultCallback == null && activity instanceof PermissionCallback) {
                resultCallback = (PermissionCallback) activity;
            }
            ErrorCallback settingsCallback = errorCallback;
            if (settingsCallback == null && activity instanceof ErrorCallback) {
                settingsCallback = (ErrorCallback) activity;
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }

            boolean granted = grantResults.length > 0;
            boolean askAgain = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (activity != null && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        askAgain = true;
                    }
                }
            }
            if (granted) {
                if (resultCallback != null) {
                    resultCallback.onPermissionsGranted(requestCode);
                }
                return;
            }
            // Denied for good (no rationale any more): offer the app's settings screen.
            if (!askAgain && grantResults.length > 0 && settingsCallback != null && activity != null) {
                settingsCallback.onShowSettings(new PermissionInterface() {
                    @Override
                    public void onDialogShown() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }, requestCode);
            }
            if (resultCallback != null) {
                resultCallback.onPermissionsDenied(requestCode);
            }
        }
    }
}
