// Stand-in for the AskPermission library's error callback (not served by any registry): asked to
// explain a request (rationale) or to send the user to the app's settings after a lasting denial.
package com.kishan.askpermission;

public interface ErrorCallback {
    void onShowRationalDialog(PermissionInterface permissionInterface, int requestCode);

    void onShowSettings(PermissionInterface permissionInterface, int requestCode);
}
