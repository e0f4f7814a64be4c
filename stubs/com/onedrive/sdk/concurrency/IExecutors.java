// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.concurrency;

/** The SDK's thread pools; nothing here uses them. */
public interface IExecutors {
}
