/*
 * Builds a list of QikContact entries in fluent style. contacts() starts an empty builder, and
 * each add() appends an (env, value) pair and returns the same builder for chaining.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.CollectionUtils;

import java.util.ArrayList;

public class QikContactList {
    private ArrayList<QikContact> contacts = CollectionUtils.newList();

    public static QikContactList contacts() {
        return new QikContactList();
    }

    public QikContactList add(final String env,
                              final String value) {
        contacts.add(new QikContact(env,value));
        return this;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this builder.
     */
    public ArrayList<QikContact> list() {
        return contacts;
    }
}
