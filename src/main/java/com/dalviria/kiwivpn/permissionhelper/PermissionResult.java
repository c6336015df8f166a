package com.dalviria.kiwivpn.permissionhelper;

/** The outcome of ActivityManagePermission.askCompactPermissions. */
public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    /** Denied with "don't ask again": only the app's settings can grant it now. */
    void permissionForeverDenied();
}
