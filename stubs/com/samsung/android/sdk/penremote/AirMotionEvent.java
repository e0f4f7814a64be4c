/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

public class AirMotionEvent {
    private final SpenEvent event;

    public AirMotionEvent(SpenEvent event) {
        this.event = event;
    }

    public float getDeltaX() {
        return event.values[0];
    }

    public float getDeltaY() {
        return event.values[1];
    }
}
