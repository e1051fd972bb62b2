package com.obnetra.android.contacts;

/**
 * Shared by the classes that read and write the app's contacts.
 */
public interface QikContactsConstants {
}
