/* Stand-in for the S Pen Remote SDK (not served): only the members PenRemoteManager calls. This device has no pen, so no feature is enabled and a connection always fails. */
package com.samsung.android.sdk.penremote;

import java.util.HashMap;
import java.util.Map;

public class SpenUnitManager {
    private final Map<Integer, SpenUnit> units = new HashMap<>();

    public SpenUnit getUnit(int type) {
        SpenUnit unit = units.get(type);
        if (unit == null) {
            unit = new SpenUnit(type);
            units.put(type, unit);
        }
        return unit;
    }

    public void registerSpenEventListener(SpenEventListener listener, SpenUnit unit) {
        unit.listener = listener;
    }

    public void unregisterSpenEventListener(SpenUnit unit) {
        unit.listener = null;
    }
}
