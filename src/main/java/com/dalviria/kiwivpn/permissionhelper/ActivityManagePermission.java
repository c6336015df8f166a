/*
 * Base activity for screens that need runtime permissions. askCompactPermissions stores a single
 * PermissionResult and either reports success at once or starts the system request.
 * onRequestPermissionsResult then turns the answer into exactly one callback. openSettingsApp
 * opens this app's settings page, the way out after a permanent denial.
 */
package com.dalviria.kiwivpn.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * An activity that asks for runtime permissions and reports the outcome to a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {
    /**
     * Lets onRequestPermissionsResult tell this class's request apart from others the activity
     * makes.
     */
    private static final int REQUEST_CODE = 20;
    /**
     * Only one callback is kept, so a second ask made before the first answer replaces it.
     */
    private PermissionResult permissionResult;

    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        permissionResult = result;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Once any permission is missing, the whole array is requested again, including
                // the ones already granted.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
                return;
            }
        }
        // Everything is already granted: the callback runs synchronously, before
        // askCompactPermissions returns.
        result.permissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and any answer that arrives when no ask was made.
        if (requestCode != REQUEST_CODE || permissionResult == null) {
            return;
        }
        // The first denied permission decides the outcome, and the rest are not checked.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // The rationale check returns false after the user picked "don't ask again", which
                // leads to permissionForeverDenied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    permissionResult.permissionDenied();
                } else {
                    permissionResult.permissionForeverDenied();
                }
                return;
            }
        }
        permissionResult.permissionGranted();
    }

    /** Opens this app's page in the system settings. */
    public void openSettingsApp(Context context) {
        // The "package:" URI opens the details page of this app, not the general settings list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a Context that is not an Activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
