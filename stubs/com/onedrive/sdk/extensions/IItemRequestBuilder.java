// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

public interface IItemRequestBuilder {
    IItemRequest buildRequest();

    IItemCollectionRequestBuilder getChildren();

    IItemStreamRequestBuilder getContent();
}
