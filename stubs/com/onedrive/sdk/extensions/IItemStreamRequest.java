// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.InputStream;

/** The content of an item. */
public interface IItemStreamRequest {
    InputStream get() throws ClientException;

    Item put(byte[] content) throws ClientException;
}
