// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

/** The folder facet of an item. */
public class Folder {
    public Integer childCount;
}
