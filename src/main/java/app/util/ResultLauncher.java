package app.util;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import activity.BaseActivity;
import app.settings.AppSettings;

import java.io.Closeable;
import java.util.function.Consumer;

/**
 * The runtime-permission sibling of ActivityLauncher: asks for one permission and hands the
 * answer (granted or not) to the callback given with the request. A screen creates it as a field
 * (registration must happen before the screen starts); the newest one becomes the launcher that
 * AppSettings.getPermissionLauncher() returns.
 */
public class ResultLauncher implements Closeable {

    private ActivityResultLauncher<String> launcher = null;
    private Consumer<Boolean> callback = null;

    public ResultLauncher(BaseActivity activity) {
        try {
            launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::dispatchResult);
            AppSettings.setPermissionLauncher(this);
        } catch (Exception e) {
            launcher = null;
        }
    }

    private void dispatchResult(Boolean granted) {
        try {
            Consumer<Boolean> cb = callback;
            callback = null;
            if (cb != null) {
                cb.accept(granted != null && granted);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A request made before the previous answer arrived replaces its callback.
     */
    public boolean launch(String permission, Consumer<Boolean> cb) {
        if (launcher == null) {
            return false;
        }
        callback = cb;
        launcher.launch(permission);
        return true;
    }

    @Override
    public void close() {
        try {
            if (launcher != null) launcher.unregister();
        } catch (Exception e) {
        }
        launcher = null;
        if (AppSettings.getPermissionLauncher() == this) {
            AppSettings.setPermissionLauncher(null);
        }
    }

    public boolean isReady() {
        return launcher != null;
    }
}
