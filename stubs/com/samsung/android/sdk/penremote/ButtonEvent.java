// Stand-in for the Samsung S Pen Remote SDK (com.samsung.android.sdk.penremote), a device SDK that
// is not served by a package registry. This machine has no S Pen: no feature is enabled and a
// connection request always fails, so no event is ever delivered.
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
