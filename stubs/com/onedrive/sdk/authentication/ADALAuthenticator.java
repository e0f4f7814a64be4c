// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

/**
 * The authenticator for work or school accounts (Azure AD). The stand-in holds no session: nobody is ever
 * signed in, and a logout always succeeds.
 */
public abstract class ADALAuthenticator implements IAuthenticator {
    public abstract String getClientId();

    protected abstract String getRedirectUrl();

    @Override
    public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return null;
    }

    @Override
    public IAccountInfo loginSilent() {
        return null;
    }

    @Override
    public void logout() {
    }

    @Override
    public void logout(ICallback<Void> callback) {
        if (callback != null) callback.success(null);
    }
}
