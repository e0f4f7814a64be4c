/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

public interface SpenEventListener {
    void onEvent(SpenEvent event);
}
