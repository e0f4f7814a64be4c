// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IBaseCollectionPage;

/** GET of one page of children. */
public interface IItemCollectionRequest {
    IBaseCollectionPage<Item, IItemCollectionRequestBuilder> get() throws ClientException;
}
