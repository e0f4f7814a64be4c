/*
 * Wraps one activity-result launcher so a caller can start an Intent and get the result back
 * through a callback given with each launch. The constructor registers with the activity once;
 * launch stores the callback and fires the Intent, and the registered lambda later passes the
 * result to whichever callback was stored last. After close, or a failed registration, launch
 * returns false and isReady is false.
 */
package app.util;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import activity.BaseActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.Closeable;

// ActivityResult 를 등록된 콜백으로 전달하는 공통 launcher
public class ActivityLauncher implements Closeable {

    private ActivityResultLauncher<Intent> launcher = null;
    private ResultCallback callback = null;

    public interface ResultCallback {
        void onResult(ActivityResult result);
    }
    public ActivityLauncher(BaseActivity activity) {
        registerLauncher(activity);
    }
    private void dispatchResult(ActivityResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
    private void registerLauncher(BaseActivity activity) {
        if (launcher == null)
        {
            try {
                ActivityLauncher self = this;
                launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    self.dispatchResult(result);
                });
            }
            catch(Exception e){
                // registerForActivityResult throws when the activity is already started, so this
                // object has to be built early in the activity's life.
                launcher = null;
            }
        }
    }

    public boolean launch(Intent i, ResultCallback cb) {
        if (launcher != null)
        {
            this.callback = cb;
            launcher.launch(i);
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        try {
            if (launcher != null) launcher.unregister();
        }
        catch(Exception e){}
        launcher = null;
    }

    public boolean isReady() {
        return launcher != null;
    }
}
