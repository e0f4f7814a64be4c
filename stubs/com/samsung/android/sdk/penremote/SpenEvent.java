// Stand-in for the Samsung S Pen Remote SDK (com.samsung.android.sdk.penremote), a device SDK that
// is not served by a package registry. This machine has no S Pen: no feature is enabled and a
// connection request always fails, so no event is ever delivered.
package com.samsung.android.sdk.penremote;

public class SpenEvent {
    final float[] values;

    public SpenEvent(float... values) {
        this.values = values;
    }
}
