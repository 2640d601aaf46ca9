package utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Runs an action that needs the given permissions: at once when they are all granted, otherwise
 * after the user grants them (the caller's onRequestPermissionsResult calls onGranted or onDenied).
 */
public class PermissionRequest {
    private String[] permissions;
    private Runnable action;
    private int requestCode;

    public PermissionRequest(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    public void request(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        action.run();
    }

    public void onGranted(Activity activity) {
        action.run();
    }

    public void onDenied(Activity activity) {
        Toast.makeText(activity, "Permission is needed for this. Please allow it to continue.", Toast.LENGTH_LONG).show();
    }
}
