// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/** The result of an asynchronous SDK call. */
public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
