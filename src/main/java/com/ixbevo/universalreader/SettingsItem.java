package com.ixbevo.universalreader;

/**
 * A settings row: its name, and the key of the page or action it leads to ("" for none).
 */
public class SettingsItem {
    private String name;
    private String fragment;

    public SettingsItem(String name, String fragment) {
        this.name = name;
        this.fragment = fragment;
    }

    public String getName() {
        return name;
    }

    public String getFragment() {
        return fragment;
    }
}
