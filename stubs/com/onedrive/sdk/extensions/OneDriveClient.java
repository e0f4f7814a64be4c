// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

/**
 * The client builder. The stand-in cannot sign anybody in: loginAndBuildClient always reports
 * failure through the callback, so no client is ever built.
 */
public class OneDriveClient {
    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            if (callback != null) {
                callback.failure(new ClientException("OneDrive sign-in is not available in this build", null));
            }
        }
    }
}
