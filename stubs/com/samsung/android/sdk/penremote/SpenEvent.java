/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

/** An event of a pen unit: a button action, or the movement of an air motion. */
public class SpenEvent {
    final float[] values;

    public SpenEvent(float... values) {
        this.values = values;
    }
}
