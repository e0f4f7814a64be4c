// Stand-in for the Samsung S Pen Remote SDK (com.samsung.android.sdk.penremote), a device SDK that
// is not served by a package registry. This machine has no S Pen: no feature is enabled and a
// connection request always fails, so no event is ever delivered.
package com.samsung.android.sdk.penremote;

import android.content.Context;

public class SpenRemote {
    public static final int FEATURE_TYPE_BUTTON = 0;
    public static final int FEATURE_TYPE_AIR_MOTION = 1;
    /** The connection failure code for a device without an S Pen. */
    public static final int UNSUPPORTED_DEVICE = 0;

    private static final SpenRemote instance = new SpenRemote();

    public interface ConnectionResultCallback {
        void onSuccess(SpenUnitManager manager);
        void onFailure(int error);
    }

    public static SpenRemote getInstance() {
        return instance;
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public void connect(Context context, ConnectionResultCallback callback) {
        if (callback != null) {
            callback.onFailure(UNSUPPORTED_DEVICE);
        }
    }

    public void disconnect(Context context) {
    }
}
