/*
 * Reads a contact's presence by Qik id from the shared SyncUtil instance.
 */
package com.obnetra.android.contacts;

public class ContactAdapterCache {
    public static Integer getPresence(int qikId) {
        return SyncUtil.getInstance().getPresence(qikId);
    }
}
