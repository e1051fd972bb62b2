package com.obnetra.android.database;

/**
 * One row of Shortcuts: a contact shortcut by lookup key.
 */
public class Shortcut {

    public int shortcutId;

    public int shortcutType;

    public String lookupKey;
}
