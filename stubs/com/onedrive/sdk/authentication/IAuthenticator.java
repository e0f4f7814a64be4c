// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IAuthenticator {
    void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger);

    /** The account signed in, or null. */
    IAccountInfo getAccountInfo();

    /** Signs in again from a stored session, or gives null. */
    IAccountInfo loginSilent() throws ClientException;

    void logout() throws ClientException;

    void logout(ICallback<Void> callback);
}
