// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.http;

/** The SDK's HTTP layer; nothing here uses it. */
public interface IHttpProvider {
}
