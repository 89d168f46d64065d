// Stand-in for the AskPermission library's go-on handle (not served by any registry): the error
// callback calls onDialogShown() once its dialog was shown, to go on with the request.
package com.kishan.askpermission;

public interface PermissionInterface {
    void onDialogShown();
}
