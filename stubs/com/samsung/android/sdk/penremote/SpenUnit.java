/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

public class SpenUnit {
    final int type;
    SpenEventListener listener;

    SpenUnit(int type) {
        this.type = type;
    }

    /** Hands an event of this unit to its listener. */
    public void post(SpenEvent event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }
}
