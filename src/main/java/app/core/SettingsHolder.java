package app.core;

import app.adapter.ListAdapter;

public class SettingsHolder {
    public SettingsHolder(ListAdapter settings) {
    }
}
