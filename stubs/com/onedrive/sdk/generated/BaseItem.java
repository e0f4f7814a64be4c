// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.Folder;

import java.util.Calendar;

/** A drive item's fields that the app reads or sends. */
public class BaseItem {
    public String id;
    public String name;
    public Long size;
    /** Set for folders, null for files. */
    public Folder folder;
    public Calendar lastModifiedDateTime;
}
