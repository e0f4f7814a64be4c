package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. When the system says a rationale should be shown, a dialog with
 * the given title and message explains the request before it is made. Granted means that one of
 * the permissions was held when asked (or none was missing), or that the answer granted at least
 * one of the permissions asked for.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 1101;

    private final int titleRes;
    private final int messageRes;
    private boolean granted = false;

    public PermissionHelper(Activity activity, int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    /**
     * Requests the permissions that are not yet granted.
     */
    public void request(Activity activity, List<String> permissions) {
        final List<String> missing = new ArrayList<>();
        boolean rationale = false;
        boolean held = false;
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                    rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
                else {
                    held = true;
                }
            }
        }
        // As with the answer, holding one of the permissions already counts as granted.
        granted = held || missing.isEmpty();
        if (missing.isEmpty()) {
            return;
        }
        final String[] asked = missing.toArray(new String[0]);
        if (!rationale) {
            ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
            return;
        }
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(titleRes)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE))
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
        }
    }

    /**
     * Takes the answer to a request made here; other request codes are ignored.
     */
    public void onResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || grantResults == null) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                return;
            }
        }
    }

    public boolean isGranted() {
        return granted;
    }
}
