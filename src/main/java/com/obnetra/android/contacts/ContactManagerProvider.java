/*
 * Returns one ContactsByContractManager, created on first request with the application context, as
 * the ContactsManager. Every createFinder call builds a new ContactsByContractFinder.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;

public final class ContactManagerProvider {

    private static ContactsByContractManager byContractManager;

    private static ContactsByContractManager getByContractManager() {
        if (byContractManager == null) {
            byContractManager = new ContactsByContractManager(QikApp.context());
        }
        return byContractManager;
    }

    public static ContactsManager getContactManager() {
        return getByContractManager();
    }

    public static ContactsFinder createFinder() {
        return new ContactsByContractFinder(QikApp.context());
    }
}
