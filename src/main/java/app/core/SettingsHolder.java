/*
 * Holds no state: the constructor accepts a settings ListAdapter and keeps nothing.
 */
package app.core;

import android.widget.ListAdapter;

public class SettingsHolder {
    public SettingsHolder(ListAdapter settings) {
    }
}
