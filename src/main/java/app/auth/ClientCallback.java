package app.auth;

import com.onedrive.sdk.concurrency.ICallback;

import activity.BaseActivity;

/**
 * An ICallback of the OneDrive SDK bound to the screen that started the call; subclasses give
 * success and failure.
 */
public abstract class ClientCallback<T> implements ICallback<T> {
    protected final BaseActivity activity;

    public ClientCallback(BaseActivity activity) {
        this.activity = activity;
    }
}
