// Stand-in for the AskPermission library's error callback (not served by any registry): the app
// implements it; this stand-in asks for no rationale and sends no one to the settings.
package com.kishan.askpermission;

public interface ErrorCallback {
    void onShowRationalDialog(PermissionInterface permissionInterface, int requestCode);

    void onShowSettings(PermissionInterface permissionInterface, int requestCode);
}
