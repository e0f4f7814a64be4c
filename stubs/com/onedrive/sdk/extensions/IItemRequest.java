// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public interface IItemRequest {
    /** PATCH of the item's fields; gives the item as the server now has it. */
    Item patch(Item item) throws ClientException;

    void delete() throws ClientException;
}
