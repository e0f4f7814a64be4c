/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

public class ButtonEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;

    private final SpenEvent event;

    public ButtonEvent(SpenEvent event) {
        this.event = event;
    }

    public int getAction() {
        return (int) event.values[0];
    }
}
