// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.http;

import java.util.List;

/** One page of a collection, and the builder of the next page (null after the last). */
public interface IBaseCollectionPage<T1, T2> {
    List<T1> getCurrentPage();

    T2 getNextPage();
}
