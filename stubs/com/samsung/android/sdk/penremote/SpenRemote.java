/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

import android.content.Context;

public class SpenRemote {
    public static final int FEATURE_TYPE_BUTTON = 0;
    public static final int FEATURE_TYPE_AIR_MOTION = 1;
    /** The failure a connection reports when there is no pen. */
    public static final int ERROR_NO_PEN = -1;

    private static final SpenRemote INSTANCE = new SpenRemote();

    public static SpenRemote getInstance() {
        return INSTANCE;
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public void connect(Context context, ConnectionResultCallback callback) {
        if (callback != null) {
            callback.onFailure(ERROR_NO_PEN);
        }
    }

    public void disconnect(Context context) {
    }

    public interface ConnectionResultCallback {
        void onFailure(int error);

        void onSuccess(SpenUnitManager manager);
    }
}
