// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.IItemCollectionRequest;
import com.onedrive.sdk.extensions.IItemRequestBuilder;

/** The children of an item. */
public interface IBaseItemCollectionRequestBuilder {
    IItemCollectionRequest buildRequest();

    IItemRequestBuilder byId(String id);
}
