// Stand-in for the Samsung S Pen Remote SDK (com.samsung.android.sdk.penremote), a device SDK that
// is not served by a package registry. This machine has no S Pen: no feature is enabled and a
// connection request always fails, so no event is ever delivered.
package com.samsung.android.sdk.penremote;

public class SpenUnit {
    public static final int TYPE_BUTTON = 0;
    public static final int TYPE_AIR_MOTION = 1;

    private final int type;

    SpenUnit(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
