/*
 * isAllowed returns true for any context and either flag value.
 */
package app.util;

import android.content.Context;

public final class PermissionGate {
    public static boolean isAllowed(Context c, boolean forEncrypt) {
        return true;
    }
}
